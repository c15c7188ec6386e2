#!/usr/bin/env python3
"""Build step: turns the AARs in target/aars into class files and resources.

Unpacks each AAR's classes into target/classes, edits its res/ into a form that Debian's aapt1
reads, pins the ids of the committed R.java files with a generated public.xml, runs aapt on the
app's and the libraries' res, writes an R class for every library package, and tells Robolectric
where the linked resources are. Usage: aapt_resources.py <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
COMMITTED_R = {
    'com.bradalix.app': os.path.join(ROOT, 'src', 'main', 'java', 'com', 'bradalix', 'app', 'R.java'),
    'androidx.fragment': os.path.join(ROOT, 'src', 'main', 'java', 'androidx', 'fragment', 'R.java'),
}
# aapt1 gives attr type 0x01, so these types of the committed library R can't keep their ids.
UNPINNABLE = {'anim', 'animator', 'attr', 'styleable'}


def unpack_aars():
    classes = os.path.join(TARGET, 'classes')
    res_dirs, packages = [], []
    for name in sorted(os.listdir(os.path.join(TARGET, 'aars'))):
        with zipfile.ZipFile(os.path.join(TARGET, 'aars', name)) as aar:
            manifest = aar.read('AndroidManifest.xml').decode('utf-8')
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            for entry in aar.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with zipfile.ZipFile(aar.open(entry)) as jar:
                        jar.extractall(classes, [n for n in jar.namelist() if n != 'META-INF/MANIFEST.MF'])
            res = [n for n in aar.namelist() if n.startswith('res/') and not n.endswith('/')]
            if res:
                out = os.path.join(TARGET, 'aar-res', name[:-4])
                shutil.rmtree(out, ignore_errors=True)
                for entry in res:
                    folder = entry.split('/')[1]
                    if folder.endswith('-v31') or '-v31-' in folder:
                        continue
                    path = os.path.join(out, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    data = aar.read(entry)
                    if entry.endswith('.xml'):
                        data = patch_xml(folder, data.decode('utf-8')).encode('utf-8')
                    with open(path, 'wb') as f:
                        f.write(data)
                res_dirs.append(os.path.join(out, 'res'))
    return res_dirs, packages


def patch_xml(folder, text):
    """The edits that aapt1 needs in library resources (see BUILD-NOTES)."""
    if folder.startswith('values'):
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
        text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
        text = re.sub(r'<declare-styleable.*?</declare-styleable>',
                      lambda m: re.sub(r'<attr (format="[^"]*" )?(name="android:[^"]+")( format="[^"]*")?',
                                        r'<attr \2', m.group(0)),
                      text, flags=re.S)
    if folder.startswith('layout'):
        text = text.replace('"@id/', '"@+id/')
    return text


def referenced_packages(packages):
    """The library packages whose classes read their own R class."""
    refs = set()
    for folder, _, files in os.walk(os.path.join(TARGET, 'classes')):
        for file in files:
            if file.endswith('.class'):
                with open(os.path.join(folder, file), 'rb') as f:
                    refs.update(m.decode().replace('/', '.') for m in re.findall(rb'([\w/]+)/R\$', f.read()))
    return sorted(set(packages) & refs - set(COMMITTED_R))


def style_names(res_dirs):
    names = {}
    for res in res_dirs:
        for folder in os.listdir(res):
            if not folder.startswith('values'):
                continue
            for file in os.listdir(os.path.join(res, folder)):
                with open(os.path.join(res, folder, file), encoding='utf-8') as f:
                    for name in re.findall(r'<style name="([^"]+)"', f.read()):
                        names[name.replace('.', '_')] = name
    return names


def write_public_xml(res_dirs):
    styles = style_names(res_dirs + [os.path.join(ROOT, 'src', 'main', 'res')])
    lines, ids = [], []
    for path in COMMITTED_R.values():
        with open(path, encoding='utf-8') as f:
            text = f.read()
        for kind, body in re.findall(r'static final class (\w+) \{(.*?)\n  \}', text, flags=re.S):
            if kind in UNPINNABLE:
                continue
            for name, value in re.findall(r'int (\w+) = (\d+);', body):
                if kind == 'style':
                    name = styles[name]
                elif kind == 'id':
                    ids.append(name)
                lines.append(f'  <public type="{kind}" name="{name}" id="0x{int(value):08x}"/>')
    out = os.path.join(TARGET, 'pinned-res', 'values')
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('<resources>\n' + '\n'.join(f'  <item type="id" name="{i}"/>' for i in sorted(set(ids))) + '\n')
        f.write('\n'.join(lines) + '\n</resources>\n')


def patch_lstar(r_java):
    """core reads ColorStateListItem_android_lStar; the attr was dropped for aapt1, so put it back."""
    m = re.search(r'int\[\] ColorStateListItem = \{\s*([^}]*)\}', r_java)
    values = [v.strip() for v in m.group(1).split(',') if v.strip()]
    values.insert(2, '0x01010647')
    r_java = r_java.replace(m.group(0), 'int[] ColorStateListItem = {' + ', '.join(values) + '}')
    for field in ('ColorStateListItem_alpha', 'ColorStateListItem_lStar'):
        r_java = re.sub(r'(int %s = )(\d+);' % field, lambda n: f'{n.group(1)}{int(n.group(2)) + 1};', r_java)
    return r_java.replace('public static final int ColorStateListItem_alpha = ',
                          'public static final int ColorStateListItem_android_lStar = 2;\n'
                          '        public static final int ColorStateListItem_alpha = ')


def main():
    framework = sys.argv[1]
    res_dirs, packages = unpack_aars()
    write_public_xml(res_dirs)
    gen = os.path.join(TARGET, 'r-gen')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-M', MANIFEST, '--auto-add-overlay', '-I', framework,
           '-F', os.path.join(TARGET, 'app.ap_'), '-J', gen,
           '-S', os.path.join(ROOT, 'src', 'main', 'res'), '-S', os.path.join(TARGET, 'pinned-res')]
    for res in res_dirs:
        cmd += ['-S', res]
    subprocess.run(cmd, check=True)
    with open(os.path.join(gen, 'R.java'), encoding='utf-8') as f:
        r_java = patch_lstar(re.sub(r'\s*/\*.*?\*/', '', f.read(), flags=re.S))
    out = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(out, ignore_errors=True)
    for package in referenced_packages(packages):
        folder = os.path.join(out, *package.split('.'))
        os.makedirs(folder)
        with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as f:
            f.write(re.sub(r'^package [\w.]+;', f'package {package};', r_java, count=1, flags=re.M))
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write(f'android_resource_apk={os.path.join(TARGET, "app.ap_")}\n'
                f'android_merged_manifest={MANIFEST}\n'
                'android_custom_package=com.bradalix.app\n')


if __name__ == '__main__':
    main()
