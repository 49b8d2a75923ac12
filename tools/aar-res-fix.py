#!/usr/bin/env python3
"""Rewrites an AAR's res/ in place so that Debian's aapt (v1) can read it.
usage: aar-res-fix.py <res dir>
- <id name="x"/> becomes <item type="id" name="x"/> (aapt 1 predates the shorthand);
- <macro name="m">value</macro> (aapt2 only) is dropped and each @macro/m is replaced by its value;
- a framework attribute declared again with a format inside a declare-styleable loses the format;
- a dimen given in percent becomes an item of format fraction;
- @id/x in a layout becomes @+id/x (aapt 2 takes ids declared further down, aapt 1 does not)."""
import os, re, sys

res = sys.argv[1]
files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>\s*', re.S)
macros = {}
for p in files:
    if '/values' in p:
        macros.update((m.group(1), m.group(2).strip()) for m in MACRO.finditer(open(p, encoding='utf-8').read()))
for _ in range(5):  # macros that name other macros
    macros = {k: re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), v) for k, v in macros.items()}
for p in files:
    s = open(p, encoding='utf-8').read()
    t = MACRO.sub('', s) if '/values' in p else s
    t = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
    if '/values' in p:
        t = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        t = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', t)
        t = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>', r'<attr name="\1"/>', t)
    else:
        t = re.sub(r'"@id/', '"@+id/', t)
    if t != s:
        open(p, 'w', encoding='utf-8').write(t)
