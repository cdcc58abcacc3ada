#!/usr/bin/env python3
"""Pins aapt's resource numbers to those of the committed R.java.

Writes target/res-public/values/public.xml with a <public> entry for each
resource of R.java that exists in the given res folders (aapt refuses one
for a resource that does not exist), and ids.xml declaring each @+id/ name.
"""
import os, re, sys

R_JAVA = 'src/main/java/com/valrotec/arghon/R.java'
RES_DIRS = ['src/main/res', 'target/aar/de.hdodenhof.circleimageview-2.1.0/res']
OUT = 'target/res-public/values'


def read_r():
    entries, kind = [], None
    for line in open(R_JAVA, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static final int (\w+) = (\d+);', line)
        if m and kind != 'styleable':
            entries.append((kind, m.group(1), int(m.group(2))))
    return entries


def existing():
    have, ids = set(), set()
    for res in RES_DIRS:
        if not os.path.isdir(res):
            continue
        for folder in sorted(os.listdir(res)):
            kind = folder.split('-')[0]
            for name in sorted(os.listdir(os.path.join(res, folder))):
                path = os.path.join(res, folder, name)
                text = open(path, encoding='utf-8', errors='ignore').read() if name.endswith('.xml') else ''
                if kind == 'values':
                    for tag, n in re.findall(r'<(string-array|integer-array|array|string|color|dimen|style|attr|bool|integer|declare-styleable)\s+name="([^"]+)"', text):
                        tag = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                        have.add((tag, n.replace('.', '_')))
                    for t, n in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                        have.add((t, n))
                    for t, n in re.findall(r'<item\s+name="([^"]+)"\s+type="(\w+)"', text):
                        have.add((n, t))
                else:
                    have.add((kind, os.path.splitext(name.replace('.9.png', '.png'))[0]))
                ids.update(re.findall(r'@\+id/(\w+)', text))
    have.update(('id', i) for i in ids)
    return have, ids


def main():
    have, ids = existing()
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 'public.xml'), 'w') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for kind, name, num in read_r():
            if (kind, name) in have:
                out.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, num))
        out.write('</resources>\n')
    with open(os.path.join(OUT, 'ids.xml'), 'w') as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for i in sorted(ids):
            out.write('  <item type="id" name="%s"/>\n' % i)
        out.write('</resources>\n')


if __name__ == '__main__':
    sys.exit(main())
