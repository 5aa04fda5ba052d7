#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): does what the Android Gradle plugin would.

- unpacks each AAR's classes.jar and libs/*.jar into target/classes (Robolectric's own test
  AARs into target/test-classes), keeping META-INF/*.kotlin_module;
- rewrites each library's res/ into forms that Debian's aapt v1 (API 29) accepts;
- runs aapt on src/main/res and the libraries' res, giving R classes and target/resources.ap_;
- writes com/android/tools/test_config.properties for Robolectric.

Usage: android_resources.py <basedir> <targetdir>
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

BASE, TARGET = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
AARS = os.path.join(TARGET, 'aars')
WORK = os.path.join(TARGET, 'aar-res')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.dalvirel.demosot'
TEST_AARS = ('androidx.test.',)
NO_R = {'androidx.viewpager'}  # the project commits its own androidx/viewpager/R.java
DECLARED = set()  # android: attrs unknown to API 29, declared as local attrs
LOCALE = re.compile(r'-(?:[a-z]{2,3}(?:-r[A-Z]{2})?|b\+[\w+]+)(?=-|$)')


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', out))


def unpack_classes(aar, zf, dest):
    os.makedirs(dest, exist_ok=True)
    for name in zf.namelist():
        if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
            with zipfile.ZipFile(io.BytesIO(zf.read(name))) as jar:
                for entry in jar.namelist():
                    if entry.endswith('/'):
                        continue
                    if entry.startswith('META-INF/') and not entry.endswith('.kotlin_module'):
                        continue
                    path = os.path.join(dest, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, 'wb') as f:
                        f.write(jar.read(entry))


def reads_own_r(zf, package):
    needle = (package.replace('.', '/') + '/R$').encode()
    if 'classes.jar' not in zf.namelist():
        return False
    with zipfile.ZipFile(io.BytesIO(zf.read('classes.jar'))) as jar:
        return any(needle in jar.read(e) for e in jar.namelist() if e.endswith('.class'))


def fix_values(text, known, macros):
    text = re.sub(r'<id\b([^>]*?)/>', r'<item type="id"\1/>', text)
    text = re.sub(r'<id\b([^>]*?)>\s*</id>', r'<item type="id"\1/>', text)
    text = re.sub(r'<macro\b[^>]*>.*?</macro>', '', text, flags=re.S)
    for name, value in macros.items():
        text = text.replace(name, value)

    renamed = set()

    def styleable(m):
        body = m.group(0)

        def unknown(a):
            if a.group(2) in known:
                return a.group(0)
            renamed.add(a.group(2))
            return '<attr name="android_%s"' % a.group(2)
        body = re.sub(r'<attr (format="[^"]*"\s+)?name="android:(\w+)"(\s+format="[^"]*")?', unknown, body)
        body = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r'\1', body)
        body = re.sub(r'<attr format="[^"]*"\s+(name="android:\w+")', r'<attr \1', body)
        return body
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, text, flags=re.S)
    new_attrs = ''.join('<attr name="android_%s" format="reference|float|dimension|color|string|integer|boolean"/>'
                        % a for a in sorted(renamed - DECLARED))
    DECLARED.update(renamed)
    text = text.replace('</resources>', new_attrs + '</resources>')
    # style items and public declarations of android: attrs that API 29 does not know
    text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in known else '', text)
    text = re.sub(r'<dimen name="(\w+)">(-?[\d.]+)%</dimen>',
                  r'<item name="\1" type="fraction">\2%</item>', text)
    return text


def fix_xml_file(text, known, macros):
    for name, value in macros.items():
        text = text.replace(name, value)
    text = re.sub(r'\s+android:(\w+)="[^"]*"',
                  lambda m: m.group(0) if m.group(1) in known else '', text)
    text = re.sub(r'@id/', '@+id/', text)
    return text


def extract_inline(path, text, res_dir, counter, known, macros):
    """Moves each <aapt:attr> inline resource into a file of its own."""
    if '<aapt:attr' not in text:
        return text
    ns = {'android': 'http://schemas.android.com/apk/res/android', 'aapt': 'http://schemas.android.com/aapt',
          'tools': 'http://schemas.android.com/tools', 'app': 'http://schemas.android.com/apk/res-auto'}
    for prefix, uri in ns.items():
        ET.register_namespace(prefix, uri)
    root = ET.fromstring(text)
    base = os.path.splitext(os.path.basename(path))[0]
    for parent in list(root.iter()):
        for child in list(parent):
            if child.tag != '{%s}attr' % ns['aapt']:
                continue
            inline = list(child)[0]
            tag = inline.tag.split('}')[-1]
            folder = 'interpolator' if 'nterpolator' in tag else \
                'animator' if tag in ('objectAnimator', 'set', 'propertyValuesHolder', 'animator') else 'drawable'
            counter[0] += 1
            name = '%s__inline_%d' % (base, counter[0])
            os.makedirs(os.path.join(res_dir, folder), exist_ok=True)
            with open(os.path.join(res_dir, folder, name + '.xml'), 'w', encoding='utf-8') as f:
                f.write(fix_xml_file(ET.tostring(inline, encoding='unicode'), known, macros))
            attr = child.get('name')
            if attr.startswith('android:'):
                attr = '{%s}%s' % (ns['android'], attr[8:])
            parent.set(attr, '@%s/%s' % (folder, name))
            parent.remove(child)
    return ET.tostring(root, encoding='unicode')


def rewrite_res(src, dst, known):
    macros = {}
    for root, _, files in os.walk(src):
        for fn in files:
            if fn.endswith('.xml') and os.path.basename(root).startswith('values'):
                with open(os.path.join(root, fn), encoding='utf-8') as f:
                    text = f.read()
                for m in re.finditer(r'<macro name="(\w+)">([^<]*)</macro>', text):
                    macros['@macro/' + m.group(1)] = m.group(2).strip()
                for m in re.finditer(r'<dimen name="(\w+)">-?[\d.]+%</dimen>', text):
                    macros['@dimen/' + m.group(1) + '<'] = '@fraction/' + m.group(1) + '<'
                    macros['@dimen/' + m.group(1) + '"'] = '@fraction/' + m.group(1) + '"'
    counter = [0]
    for folder in sorted(os.listdir(src)):
        v = re.search(r'-v(\d+)', folder)
        if (v and int(v.group(1)) > 29) or LOCALE.search(folder):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for fn in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, fn), os.path.join(dst, folder, fn)
            if not fn.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            with open(s, encoding='utf-8') as f:
                text = f.read()
            if folder.startswith('values'):
                text = fix_values(text, known, macros)
            else:
                text = extract_inline(d, text, dst, counter, known, macros)
                text = fix_xml_file(text, known, macros)
            with open(d, 'w', encoding='utf-8') as f:
                f.write(text)


def main():
    known = framework_attrs()
    shutil.rmtree(WORK, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(WORK)
    os.makedirs(GEN)
    res_dirs, packages = [], []
    for aar in sorted(os.listdir(AARS)):
        if not aar.endswith('.aar'):
            continue
        with zipfile.ZipFile(os.path.join(AARS, aar)) as zf:
            test = aar.startswith(TEST_AARS)
            unpack_classes(aar, zf, os.path.join(TARGET, 'test-classes' if test else 'classes'))
            if test:
                continue
            manifest = zf.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([\w.]+)"', manifest).group(1)
            names = [n for n in zf.namelist() if n.startswith('res/') and not n.endswith('/')]
            if names:
                raw = os.path.join(WORK, 'raw', aar)
                for n in names:
                    zf.extract(n, raw)
                out = os.path.join(WORK, aar)
                rewrite_res(os.path.join(raw, 'res'), out, known)
                res_dirs.append(out)
            if package not in NO_R and package != APP_PACKAGE and reads_own_r(zf, package):
                packages.append(package)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(BASE, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
           '-J', GEN, '-F', os.path.join(TARGET, 'resources.ap_'),
           '-S', os.path.join(BASE, 'src/main/res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(BASE, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets, '-0', 'pdf']
    cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
    result = subprocess.run(cmd)
    if result.returncode:
        sys.exit(result.returncode)
    for root, _, files in os.walk(GEN):
        for fn in files:
            p = os.path.join(root, fn)
            with open(p, encoding='utf-8') as f:
                text = f.read()
            text = re.sub(r'/\*.*?\*/', '', text, flags=re.S)
            text = '\n'.join(line for line in text.split('\n') if line.strip())
            with open(p, 'w', encoding='utf-8') as f:
                f.write(text + '\n')
    config_dir = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(BASE, 'src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    main()
