#!/bin/sh
# The sources a module builds: its src/main/java less the files and folders named in its
# excluded.txt (one path a line, relative to src/main/java; '#' starts a comment).
# The stand-ins of stubs/<name>/src named in the module's stubs.txt (one name a line) are built with it.
# usage: sources.sh <module dir> <out dir>
set -eu
M=$1; OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
cp -R "$M/src/main/java/." "$OUT/"
if [ -f "$M/stubs.txt" ]; then
  for s in $(sed 's/#.*//' "$M/stubs.txt"); do cp -R "$(dirname "$0")/../stubs/$s/src/." "$OUT/"; done
fi
[ -f "$M/excluded.txt" ] || exit 0
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$M/excluded.txt" | while read -r p; do
  [ -n "$p" ] || continue
  [ -e "$OUT/$p" ] || { echo "sources.sh: $p (in $M/excluded.txt) does not exist" >&2; continue; }
  rm -rf "$OUT/$p"
done
echo "sources.sh: $(find "$OUT" -name '*.kt' -o -name '*.java' | wc -l) source files, $(grep -c . "$M/excluded.txt" 2>/dev/null || echo 0) exclusion lines"
