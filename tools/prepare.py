#!/usr/bin/env python3
"""Prepare step of the build, run by tools/pom.xml before the app module resolves its dependencies.

Maven cannot resolve the androidx POMs transitively, so android-deps.txt lists the whole closure
flat (g:a:v:type, "test" for test-only). This script fetches it with one copy-dependencies run,
merges each AAR's classes (with its libs/*.jar) and the plain jars into two jars, local.android:
main and local.android:test, in a file repository under build/repo, and runs Debian's aapt over
the app's and the AARs' resources: R.java for the app and each library package (build/gen) and
the resource table (build/resources.ap_) that Robolectric reads through test_config.properties.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.join(ROOT, "build")
DEPS = os.path.join(ROOT, "tools", "android-deps.txt")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.example.servicestatusapp"


def run(*cmd):
    subprocess.run(cmd, check=True)


def fetch(entries):
    """Downloads every listed artifact into build/deps with one Maven run."""
    fetch_dir = os.path.join(BUILD, "fetch")
    os.makedirs(fetch_dir, exist_ok=True)
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v, t, _ in entries)
    with open(os.path.join(fetch_dir, "pom.xml"), "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>local.android</groupId><artifactId>fetch</artifactId><version>1.0</version>'
                f'<packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
    run("mvn", "-q", "-B", "-f", os.path.join(fetch_dir, "pom.xml"),
        "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies",
        "-Dmdep.prependGroupId=true", "-DoutputDirectory=" + os.path.join(BUILD, "deps"))


def merge(jars, target):
    """Writes one jar holding the classes of all given jars; service files are joined."""
    seen, services = set(), {}
    with zipfile.ZipFile(target, "w", zipfile.ZIP_DEFLATED) as out:
        for jar in jars:
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if name.endswith("/") or name in ("META-INF/MANIFEST.MF",) or name.endswith((".SF", ".RSA", ".DSA")):
                        continue
                    if name.startswith("META-INF/services/"):
                        services.setdefault(name, []).append(z.read(name))
                    elif name not in seen:
                        seen.add(name)
                        out.writestr(name, z.read(name))
        for name, parts in services.items():
            out.writestr(name, b"\n".join(parts))


def install(artifact, jar):
    folder = os.path.join(BUILD, "repo", "local", "android", artifact, "1.0")
    os.makedirs(folder, exist_ok=True)
    shutil.move(jar, os.path.join(folder, f"{artifact}-1.0.jar"))
    with open(os.path.join(folder, f"{artifact}-1.0.pom"), "w") as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>local.android</groupId>'
                f'<artifactId>{artifact}</artifactId><version>1.0</version></project>')


def unpack(entries):
    """Unpacks the AARs and builds the two class jars; returns the unpacked AAR folders."""
    aars, jars = [], {"main": [], "test": []}
    for g, a, v, t, scope in entries:
        path = os.path.join(BUILD, "deps", f"{g}.{a}-{v}.{t}")
        if t == "jar":
            jars[scope].append(path)
            continue
        folder = os.path.join(BUILD, "aars", f"{g}.{a}")
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(path) as z:
            z.extractall(folder)
        aars.append(folder)
        jars[scope] += [os.path.join(folder, "classes.jar")] if os.path.exists(os.path.join(folder, "classes.jar")) else []
        libs = os.path.join(folder, "libs")
        if os.path.isdir(libs):
            jars[scope] += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for scope, files in jars.items():
        merge(files, os.path.join(BUILD, f"{scope}.jar"))
        install(scope, os.path.join(BUILD, f"{scope}.jar"))
    return aars


def patch_res(folder):
    """aapt v1 reads neither the aapt2 <id name=".."/> form nor android:lStar (framework-res is API 29)."""
    for base, _, files in os.walk(os.path.join(folder, "res")):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(base, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", new)
            new = re.sub(r'\s*android:lStar="[^"]*"|\s*<attr name="android:lStar"\s*/>', "", new)
            if new != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(new)


def package_of(folder):
    with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def resources(aars):
    gen = os.path.join(BUILD, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    res_dirs, packages = [], []
    for folder in aars:
        if os.path.isdir(os.path.join(folder, "res")):
            res_dirs += ["-S", os.path.join(folder, "res")]
        r_txt = os.path.join(folder, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0 and package_of(folder) not in packages:
            packages.append(package_of(folder))
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    run("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
        "-S", os.path.join(ROOT, "src", "main", "res"), *res_dirs, "-I", FRAMEWORK,
        "--extra-packages", ":".join(packages), "-J", gen, "-F", os.path.join(BUILD, "resources.ap_"))
    # Robolectric reads the manifest, the resource table and the package from test_config.properties;
    # createComposeRule needs ComponentActivity declared, as ui-test-manifest does.
    with open(manifest, encoding="utf-8") as f:
        merged = f.read().replace("</application>",
                                  '<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>')
    with open(os.path.join(BUILD, "AndroidManifest.xml"), "w", encoding="utf-8") as f:
        f.write(merged)
    config = os.path.join(BUILD, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={os.path.join(BUILD, 'AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.join(BUILD, 'resources.ap_')}\n"
                f"android_custom_package={APP_PACKAGE}\n")


def main():
    entries = []
    with open(DEPS) as f:
        for line in f:
            if line.strip():
                coords, *scope = line.split()
                entries.append((*coords.split(":"), scope[0] if scope else "main"))
    stamp = os.path.join(BUILD, "deps.sha1")
    digest = hashlib.sha1(open(DEPS, "rb").read()).hexdigest()
    if not os.path.exists(stamp) or open(stamp).read() != digest:
        shutil.rmtree(BUILD, ignore_errors=True)
        fetch(entries)
        aars = unpack(entries)
        for folder in aars:
            patch_res(folder)
        # Maven keeps its own copy of the merged jars: drop it so the new ones are taken.
        if len(sys.argv) > 1:
            shutil.rmtree(os.path.join(sys.argv[1], "local", "android"), ignore_errors=True)
        with open(stamp, "w") as f:
            f.write(digest)
    aars = [os.path.join(BUILD, "aars", f"{g}.{a}") for g, a, v, t, _ in entries if t == "aar"]
    resources(aars)


if __name__ == "__main__":
    sys.exit(main())
