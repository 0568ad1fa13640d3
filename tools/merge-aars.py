#!/usr/bin/env python3
"""Put the classes of AARs where Maven can use them: in a class folder.

Maven puts no AAR on a class path (an AAR is a zip holding classes.jar, res/, AndroidManifest.xml...),
and its unpack goals know no "aar" archiver, so Maven only copies the AARs and this script does the rest.

  merge-aars.py --lock AARS_LOCK --target TARGET_DIR
      android-deps: for each line "main group:artifact:version" of AARS_LOCK (dependents first), unpack
      TARGET_DIR/aar-files/<repository layout>/<artifact>-<version>.aar to
      TARGET_DIR/aar/<group path>/<artifact>/<version>/, copy the entries of its classes.jar and
      libs/*.jar into TARGET_DIR/classes, and write TARGET_DIR/aar/libraries.txt for aapt-package.py:
      "package<TAB>res dir<TAB>assets dir<TAB>manifest<TAB>g:a:v" ("-" where the AAR has none).

  merge-aars.py --aars DIR --into CLASS_DIR
      the app's tests: the classes of every *.aar under DIR (e.g. Robolectric's androidx.test:monitor)
      into CLASS_DIR.

Kotlin's META-INF/*.kotlin_module files keep their content but get a per-artifact name: two artifacts
may ship the same name, and the Kotlin compiler reads every such file in the folder.
"""
import argparse
import io
import os
import shutil
import sys
import xml.etree.ElementTree as ET
import zipfile


def copy_classes(jar, dest, tag):
    with zipfile.ZipFile(jar) as z:
        for info in z.infolist():
            name = info.filename
            if info.is_dir() or name in ("META-INF/MANIFEST.MF", "module-info.class"):
                continue
            if name.startswith("META-INF/") and name.endswith(".kotlin_module"):
                name = "META-INF/" + tag + "--" + os.path.basename(name)
            out = os.path.join(dest, *name.split("/"))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with z.open(info) as src, open(out, "wb") as dst:
                shutil.copyfileobj(src, dst)


def aar_jars(aar):
    """(name, open file) of classes.jar and libs/*.jar inside an AAR, without unpacking it to disk."""
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                yield name, z.open(name)


def read_lock(path):
    with open(path) as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if line:
                _scope, gav = line.split()
                yield gav.split(":")


def unchanged(stamp, files):
    """True when files (names, sizes, mtimes) are as at the last run that wrote stamp; else False and
    the stamp is dropped. Rewriting unchanged classes would make javac rebuild the app every time."""
    key = "\n".join(f"{f}\t{os.path.getsize(f)}\t{os.stat(f).st_mtime_ns}" for f in files if os.path.isfile(f))
    if os.path.isfile(stamp) and open(stamp).read() == key:
        return True
    if os.path.isfile(stamp):
        os.remove(stamp)
    return False


def write_stamp(stamp, files):
    with open(stamp, "w") as f:
        f.write("\n".join(f"{x}\t{os.path.getsize(x)}\t{os.stat(x).st_mtime_ns}" for x in files if os.path.isfile(x)))


def from_lock(lock, target):
    target = os.path.abspath(target)
    classes = os.path.join(target, "classes")
    entries = list(read_lock(lock))
    aars = [os.path.join(target, "aar-files", *g.split("."), a, v, f"{a}-{v}.aar") for g, a, v in entries]
    stamp = os.path.join(target, "aar", ".merged")
    inputs = [os.path.abspath(lock), os.path.abspath(__file__)] + aars
    if unchanged(stamp, inputs) and os.path.isfile(os.path.join(target, "aar", "libraries.txt")):
        return
    libraries = []
    for g, a, v in entries:
        aar = os.path.join(target, "aar-files", *g.split("."), a, v, f"{a}-{v}.aar")
        d = os.path.join(target, "aar", *g.split("."), a, v)
        if not os.path.isfile(aar):
            sys.exit(f"merge-aars: {g}:{a}:{v} is in {lock} but Maven did not copy {aar}: "
                     "is android-deps/pom.xml in step with aars.lock?")
        unpacked = os.path.join(d, ".unpacked")
        if not os.path.isfile(unpacked) or os.path.getmtime(unpacked) < os.path.getmtime(aar):
            shutil.rmtree(d, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
            open(unpacked, "w").close()
        jars = [os.path.join(d, "classes.jar")]
        libs = os.path.join(d, "libs")
        if os.path.isdir(libs):
            jars += sorted(os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar"))
        for j in jars:
            if os.path.isfile(j):
                copy_classes(j, classes, f"{g}.{a}")
        package = ET.parse(os.path.join(d, "AndroidManifest.xml")).getroot().get("package")
        res, assets = os.path.join(d, "res"), os.path.join(d, "assets")
        has_res = os.path.isdir(res) and any(os.scandir(res))
        has_assets = os.path.isdir(assets) and any(os.scandir(assets))
        libraries.append("\t".join([package, res if has_res else "-", assets if has_assets else "-",
                                    os.path.join(d, "AndroidManifest.xml"), f"{g}:{a}:{v}"]))
    with open(os.path.join(target, "aar", "libraries.txt"), "w") as f:
        f.write("\n".join(libraries) + "\n")
    write_stamp(stamp, inputs)


def from_dir(aars, into):
    found = sorted(os.path.join(d, n) for d, _dirs, files in os.walk(aars) for n in files if n.endswith(".aar"))
    stamp = os.path.join(aars, ".merged")
    inputs = [os.path.abspath(__file__)] + found
    if unchanged(stamp, inputs) and os.path.isdir(into):
        return
    for aar in found:
        for _jar, stream in aar_jars(aar):
            with stream:
                data = io.BytesIO(stream.read())
            copy_classes(data, into, os.path.basename(aar)[:-4])
    write_stamp(stamp, inputs)


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--lock")
    p.add_argument("--target")
    p.add_argument("--aars")
    p.add_argument("--into")
    a = p.parse_args()
    if a.lock and a.target:
        from_lock(a.lock, a.target)
    elif a.aars and a.into:
        from_dir(a.aars, a.into)
    else:
        p.error("give --lock and --target, or --aars and --into")


if __name__ == "__main__":
    main()
