#!/usr/bin/env python3
"""Flatten an Android (AAR + jar) dependency graph into an explicit Maven list, Gradle-style.

usage: tools/lock.py tools/deps-seed.xml [pom.xml]
(with pom.xml: rewrites the lines between its BEGIN LOCK / END LOCK comments; else prints them)
The seed is a tiny pom listing only the top-level deps (with <type>aar</type> where needed)
and optional <dependencyManagement> pins that always win.  Maven itself collects the graph
(maven-dependency-plugin 3.x `tree`, which only collects POMs); this script pins every
groupId:artifactId to the highest version requested anywhere (Gradle semantics, also
resolves androidx's conflicting exact ranges like [2.6.1]), repeats until stable, then
prints one <dependency> per artifact with the real type from its POM <packaging>, the
narrowest scope, and a *:* exclusion, so Maven never follows the AndroidX POMs (which name
AARs without <type>aar</type>)."""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

seed = os.path.abspath(sys.argv[1])
repo = os.environ.get('M2_REPO', os.path.expanduser('~/.m2/repository'))
NS = '{http://maven.apache.org/POM/4.0.0}'
TREE = 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree'
# families Gradle keeps aligned through dependency constraints
ALIGN = [r'androidx\.lifecycle:', r'androidx\.compose\.(ui|foundation|runtime|animation|material):',
         r'androidx\.navigation:', r'androidx\.activity:', r'androidx\.collection:', r'androidx\.emoji2:',
         r'androidx\.core:core(-ktx)?$', r'androidx\.savedstate:']

def vkey(v):
    return [(1, int(p), '') if p.isdigit() else (0, 0, p) for p in re.split(r'[.\-]', v)]

src = open(seed).read()
fixed = {}  # pins given in the seed win
m = re.search(r'<dependencyManagement>(.*?)</dependencyManagement>', src, re.S)
if m:
    for d in re.findall(r'<dependency>(.*?)</dependency>', m.group(1), re.S):
        g, a, v = (re.search(f'<{t}>(.*?)</{t}>', d).group(1) for t in ('groupId', 'artifactId', 'version'))
        fixed[(g, a)] = v
src = re.sub(r'<dependencyManagement>.*?</dependencyManagement>', '', src, flags=re.S)

NODE = re.compile(r'([\w.\-]+):([\w.\-]+):(\w+):(?:[\w.\-]+:)?([\w.\-\[\],]+):(compile|runtime|test|provided|system)')

def run(pins, verbose):
    dm = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type></dependency>'
                 for (g, a), v in sorted(pins.items()) for t in ('aar', 'jar'))
    body = re.sub(r'(<dependencies>)', '<dependencyManagement><dependencies>' + dm + '</dependencies></dependencyManagement>\\1', src, count=1)
    with tempfile.TemporaryDirectory() as d:
        open(f'{d}/pom.xml', 'w').write(body)
        p = subprocess.run(['mvn', '-B', '-f', f'{d}/pom.xml', TREE, f'-DoutputFile={d}/tree.txt',
                            '-Dverbose=' + str(verbose).lower()], capture_output=True, text=True)
        tree = open(f'{d}/tree.txt').read() if os.path.exists(f'{d}/tree.txt') else None
    return p.stdout, tree

pins = dict(fixed)
for it in range(40):
    out, tree = run(pins, True)
    seen = {}
    if tree is None:
        m = re.search(r'Could not resolve version conflict among \[(.*?)\] ->', out)
        r = re.search(r'No versions available for ([\w.\-]+):([\w.\-]+):\w+:\[([\w.\-]+)', out)
        if m:
            for path in m.group(1).split(', '):
                g, a, ext, v = path.split(' -> ')[-1].split(':')
                seen.setdefault((g, a), set()).add(v.strip('[]').split(',')[0])
        elif r:  # an exact range whose metadata lists no version: pin it
            seen.setdefault((r.group(1), r.group(2)), set()).add(r.group(3))
        else:
            sys.exit(out[-4000:])
    else:
        for line in tree.splitlines()[1:]:
            for g, a, t, v, s in NODE.findall(line):
                seen.setdefault((g, a), set()).add(v.strip('[]').split(',')[0])
    new = dict(pins)
    for ga, vs in seen.items():
        if ga not in fixed:
            new[ga] = max(vs | ({pins[ga]} if ga in pins else set()), key=vkey)
    for fam in ALIGN:  # align families to their highest version
        members = [ga for ga in new if re.match(fam, ':'.join(ga)) and ga not in fixed]
        if members:
            top = max((new[ga] for ga in members), key=vkey)
            for ga in members:
                new[ga] = top
    print(f'# round {it}: {len(new)} pins, {sum(1 for k in new if pins.get(k) != new[k])} changed', file=sys.stderr)
    if new == pins and tree is not None:
        break
    pins = new

out, tree = run(pins, False)
rank = {'compile': 0, 'provided': 1, 'runtime': 2, 'test': 3}
arts = {}
for line in tree.splitlines()[1:]:
    for g, a, t, v, s in NODE.findall(line):
        cur = arts.get((g, a))
        if cur is None or rank[s] < rank[cur[1]]:
            arts[(g, a)] = (v, s)

def pom(g, a, v):
    return ET.parse(f"{repo}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom").getroot()

lines = []
for (g, a), (v, s) in sorted(arts.items()):
    try:
        root = pom(g, a, v)
    except FileNotFoundError:  # not served at that version: pin a served one in the seed
        print(f'# MISSING {g}:{a}:{v}', file=sys.stderr)
        continue
    packaging = (root.findtext(f'{NS}packaging') or 'jar').strip()
    if packaging == 'pom':
        continue
    deps = [(d.findtext(f'{NS}artifactId') or '') for d in root.iter(f'{NS}dependency')]
    if any(x in deps for x in (a + '-android', a + '-jvm')) and packaging in ('aar', 'jar'):
        # Kotlin-multiplatform root: its own file is a stub; the -android/-jvm module carries the code
        continue
    typ = '<type>aar</type>' if packaging == 'aar' else ''
    scope = '' if s in ('compile', 'runtime') else f'<scope>{s}</scope>'
    lines.append(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{scope}'
                 '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
if len(sys.argv) > 2:
    p = sys.argv[2]
    pom_text = open(p).read()
    head, rest = pom_text.split('<!-- BEGIN LOCK', 1)
    mid, tail = rest.split('<!-- END LOCK', 1)
    first = mid.split('\n', 1)[0]
    indent = re.search(r'\n([ \t]*)$', head).group(1)
    open(p, 'w').write(head + '<!-- BEGIN LOCK' + first + '\n' + ''.join(indent + l + '\n' for l in lines) + indent + '<!-- END LOCK' + tail)
else:
    print('\n'.join(lines))
print(f'# {len(lines)} artifacts, {sum("<type>aar" in l for l in lines)} AARs', file=sys.stderr)
