#!/usr/bin/env python3
"""Prepares the Android part of the Maven build (run by exec-maven-plugin).

Usage: android.py TARGET_DIR FRAMEWORK_RES_APK

- unpacks the classes of each .aar in TARGET/aar into TARGET/classes (and of TARGET/aar-test into
  TARGET/test-classes), leaving out GoBackend, whose stand-in is compiled from stubs/;
- builds TARGET/res.ap_ with Debian's aapt from src/main (manifest, res, assets) and the libraries'
  res, rewritten where aapt v1 and the API 29 framework can't read it;
- keeps the ids of the given R.java files (pinned through a generated public.xml) and compiles the
  libraries' R classes into TARGET/classes.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
GIVEN_R = ["src/main/java/ru/seltemex/app/R.java", "src/main/java/androidx/recyclerview/R.java"]
# Types that the given R files leave empty get one pinned entry each, so that type 0x01 stays free.
EXTRA_PINS = [("anim", "abc_fade_in", 0x12), ("animator", "fragment_close_enter", 0x02),
              ("bool", "abc_action_bar_embed_tabs", 0x04), ("integer", "abc_config_activityDefaultDur", 0x09),
              ("interpolator", "fast_out_slow_in", 0x0a), ("plurals", "mtrl_badge_content_description", 0x0e)]


def unpack_classes(aar_dir, out):
    for aar in sorted(glob.glob(os.path.join(target, aar_dir, "*.aar"))):
        with zipfile.ZipFile(aar) as z:
            jars = [n for n in z.namelist() if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n)]
            for jar in jars:
                with zipfile.ZipFile(io.BytesIO(z.read(jar))) as j:
                    for n in j.namelist():
                        if not n.endswith("/") and not n.startswith("com/wireguard/android/backend/GoBackend"):
                            j.extract(n, out)


def copy_res(aar, out):
    """Copies one library's res, rewritten for aapt v1; returns its package if it has an R."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        has_r = "R.txt" in names and z.read("R.txt").strip()
        macros = {}
        for n in names:
            if n.startswith("res/values/") and n.endswith(".xml"):
                for k, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode()):
                    macros[k] = v
        for n in names:
            folder = n.split("/")[1] if n.count("/") == 2 else ""
            if not n.startswith("res/") or n.endswith("/") or re.search(r"-v(3\d|[4-9]\d)\b", folder):
                continue
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode()
                text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
                text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
                text = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r"<attr \1", text)
                text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                if folder.startswith("layout"):
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode()
            path = os.path.join(out, package, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    return package if has_r else None


def r_fields(path):
    """Maps (type, field) to the value of each int field of an R.java file."""
    fields, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        kind = m.group(1) if m else kind
        m = re.search(r"static (?:final )?int (\w+)\s*=\s*(-?\w+);", line)
        if m and kind != "styleable":
            fields[(kind, m.group(1))] = int(m.group(2), 0)
    return fields


def main():
    classes = os.path.join(target, "classes")
    unpack_classes("aar", classes)
    unpack_classes("aar-test", os.path.join(target, "test-classes"))

    res = os.path.join(target, "aar-res")
    shutil.rmtree(res, ignore_errors=True)
    packages = [p for p in (copy_res(a, res) for a in sorted(glob.glob(os.path.join(target, "aar", "*.aar")))) if p]

    given = {}
    for path in GIVEN_R:
        given.update(r_fields(path))
    pins = os.path.join(target, "pins", "values")
    os.makedirs(pins, exist_ok=True)
    with open(os.path.join(pins, "public.xml"), "w") as f:
        f.write("<resources>\n")
        for (kind, name), value in sorted(given.items()):
            if kind == "id":  # ids made by layouts only are not yet known when public.xml is read
                f.write('  <item type="id" name="%s"/>\n' % name)
            f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name.replace("_", ".") if kind == "style" else name, value))
        for kind, name, type_id in EXTRA_PINS:
            f.write('  <public type="%s" name="%s" id="0x7f%02x0000"/>\n' % (kind, name, type_id))
        f.write("</resources>\n")

    gen = os.path.join(target, "generated-r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-m",
           "-M", "src/main/AndroidManifest.xml", "-I", framework, "-A", "src/main/assets",
           "-S", "src/main/res", "-S", os.path.dirname(pins)]
    cmd += [a for d in sorted(glob.glob(os.path.join(res, "*", "res"))) for a in ("-S", d)]
    cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", os.path.join(target, "res.ap_")]
    subprocess.run(cmd, check=True)

    built = {}
    for path in GIVEN_R:
        generated = os.path.join(gen, path.split("java/", 1)[1])
        built.update(r_fields(generated))
        os.remove(generated)
    moved = sorted("%s.%s" % k for k, v in given.items() if built.get(k) != v)
    if moved:
        sys.exit("aapt gave these resources other ids than the given R.java files: " + ", ".join(moved))

    sources = []
    for path in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        text = open(path, encoding="utf-8").read()
        # core reads ColorStateListItem_android_lStar, an API 31 attribute that aapt can't keep:
        # it points at the library's own lStar entry.
        text = re.sub(r"(\s+)public static final int ColorStateListItem_lStar = (\d+);",
                      r"\g<0>\1public static final int ColorStateListItem_android_lStar = \2;", text)
        open(path, "w", encoding="utf-8").write(text)
        sources.append(path)
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "-d", classes] + sources, check=True)


main()
