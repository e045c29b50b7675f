#!/usr/bin/env python3
"""Helper of .mvn/prepare.sh.

classes AAR:AAR...   write each AAR's classes.jar (merged with its libs/*.jar) beside it
                     as <artifactId>-<version>.jar
pre OUT AAR_DIR...   patch the extracted AAR res copies for aapt 1; write
                     OUT/app-res/values/public.xml so the app's resources get R.java's ids
post OUT AAR_DIR...  fail unless the compiled table (OUT/resources.txt, aapt's dump) gives
                     the app's resources R.java's ids; write one R.java per AAR package from its R.txt with the
                     final ids into target/generated-sources/aar-r (never the app's own R)
"""
import glob, os, re, sys, zipfile

APP_PACKAGE = 'com.peldetor.android'
R_JAVA = 'src/main/java/com/peldetor/android/R.java'
GEN = 'target/generated-sources/aar-r'
VALUE_TAGS = {'string', 'color', 'style', 'dimen', 'bool', 'integer', 'array', 'attr',
              'plurals', 'string-array', 'integer-array', 'declare-styleable'}


def r_java_ids():
    ids, kind = {}, None
    for line in open(R_JAVA):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static int (\w+) = (0x[0-9a-fA-F]+);', line)
        if m:
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def app_resources(res):
    """(type, field name) -> resource name for what src/main/res defines."""
    found = {}
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for tag, name in re.findall(r'<([\w-]+)\s[^>]*?name="([^"]+)"', open(f).read()):
            if tag in VALUE_TAGS:
                kind = {'string-array': 'array', 'integer-array': 'array',
                        'declare-styleable': 'styleable'}.get(tag, tag)
                found[(kind, name.replace('.', '_'))] = name
    for f in glob.glob(os.path.join(res, '*', '*')):
        folder = os.path.basename(os.path.dirname(f))
        if not folder.startswith('values'):
            name = os.path.basename(f).split('.')[0]
            found[(folder.split('-')[0], name)] = name
    return found


def patch_aar_res(res):
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'(<declare-styleable name="ColorStateListItem">.*?</declare-styleable>)',
                     lambda m: re.sub(r'\s*<attr name="android:lStar"\s*/>', '', m.group(1)), new,
                     flags=re.S)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def pre(out, aars):
    for d in aars:
        patch_aar_res(os.path.join(d, 'res'))
    ids, defined = r_java_ids(), app_resources(os.path.join(out, 'app-res'))
    lines = [f'  <public type="{t}" name="{defined[(t, n)]}" id="0x{i:08x}"/>'
             for (t, n), i in sorted(ids.items()) if (t, n) in defined]
    os.makedirs(os.path.join(out, 'app-res', 'values'), exist_ok=True)
    with open(os.path.join(out, 'app-res', 'values', 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(lines) + '\n</resources>\n')


def classes(aar_paths, _):
    for aar_path in aar_paths.split(os.pathsep):
        jar_path, seen = aar_path[:-len('.aar')] + '.jar', set()
        with zipfile.ZipFile(aar_path) as aar, zipfile.ZipFile(jar_path + '.tmp', 'w', zipfile.ZIP_DEFLATED) as out:
            for inner in [n for n in aar.namelist()
                          if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]:
                with zipfile.ZipFile(aar.open(inner)) as jar:
                    for e in jar.infolist():
                        if e.filename not in seen:
                            seen.add(e.filename)
                            out.writestr(e, jar.read(e))
        os.replace(jar_path + '.tmp', jar_path)
        print('prepare: extracted', os.path.basename(jar_path))


def read_rtxt(path):
    """-> ({(type, name): id}, {styleable: [ids]}, {styleable: {child: index}}) in file order."""
    ids, arrays, children = {}, {}, {}
    for line in open(path):
        p = line.split(None, 3)
        if len(p) < 4:
            continue
        if p[0] == 'int[]':
            arrays[p[2]] = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', p[3])]
            children[p[2]] = {}
        elif p[1] == 'styleable':
            parent = max((a for a in arrays if p[2].startswith(a + '_')), key=len)
            children[parent][p[2][len(parent) + 1:]] = int(p[3])
        else:
            ids[(p[1], p[2])] = int(p[3], 16)
    return ids, arrays, children


def post(out, aars):
    final = {(t, n.replace('.', '_')): int(i, 16) for i, t, n in re.findall(
        r'spec resource (0x[0-9a-f]+) [\w.]+:(\w+)/([\w.]+):', open(os.path.join(out, 'resources.txt')).read())}
    ids, defined = r_java_ids(), app_resources(os.path.join(out, 'app-res'))
    bad = [f'R.{t}.{n}: R.java 0x{i:08x}, compiled 0x{final.get((t, n), 0):08x}'
           for (t, n), i in sorted(ids.items()) if (t, n) in defined and final.get((t, n)) != i]
    bad += [f'R.{t}.{n}: in res/ but not in R.java' for (t, n) in defined
            if (t, n) not in ids]
    if bad:
        sys.exit('android resources: compiled ids disagree with R.java:\n  ' + '\n  '.join(bad))
    packages = {}
    for d in aars:
        rtxt, manifest = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
        if not (os.path.isfile(rtxt) and os.path.getsize(rtxt) and os.path.isfile(manifest)):
            continue
        pkg = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
        if pkg == APP_PACKAGE:
            continue
        fields = packages.setdefault(pkg, {})
        lib_ids, arrays, children = read_rtxt(rtxt)
        for (t, n) in lib_ids:  # an old R.txt may name a dependency's resource gone since: 0
            fields.setdefault(t, {})[n] = f'int {n} = 0x{final.get((t, n), 0):08x}'
        for s, kids in children.items():
            # android:* attrs keep the framework id written in the AAR's R.txt (e.g. lStar
            # 0x01010647, unknown to aapt's API 29); the others take the final table's id.
            attrs = sorted((arrays[s][k] if c.startswith('android_') else final.get(('attr', c), 0), c)
                           for c, k in kids.items())
            st = fields.setdefault('styleable', {})
            st[s] = 'int[] %s = { %s }' % (s, ', '.join(f'0x{i:08x}' for i, _ in attrs))
            for idx, (_, c) in enumerate(attrs):
                st[f'{s}_{c}'] = f'int {s}_{c} = {idx}'
    for pkg, fields in packages.items():
        body = ''.join(f'  public static final class {t} {{\n'
                       + ''.join(f'    public static final {v};\n' for _, v in sorted(fields[t].items()))
                       + '  }\n' for t in sorted(fields))
        path = os.path.join(GEN, *pkg.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as f:
            f.write(f'package {pkg};\n\n// Generated by .mvn/android_res.py from the AAR\'s R.txt.\n'
                    f'public final class R {{\n{body}}}\n')
    print(f'android resources: {len(defined)} app resources match R.java; '
          f'R classes for {len(packages)} AAR packages')


if __name__ == '__main__':
    {'classes': classes, 'pre': pre, 'post': post}[sys.argv[1]](sys.argv[2], sys.argv[3:])
