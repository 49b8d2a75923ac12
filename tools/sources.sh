#!/bin/sh
# The sources a module builds: its src/main/java less the files and folders named in its
# excluded.txt (one path a line, relative to src/main/java; '#' starts a comment).
# usage: sources.sh <module dir> <out dir>
set -eu
M=$1; OUT=$2
rm -rf "$OUT"; mkdir -p "$OUT"
cp -R "$M/src/main/java/." "$OUT/"
[ -f "$M/excluded.txt" ] || exit 0
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$M/excluded.txt" | while read -r p; do
  [ -n "$p" ] || continue
  [ -e "$OUT/$p" ] || { echo "sources.sh: $p (in $M/excluded.txt) does not exist" >&2; continue; }
  rm -rf "$OUT/$p"
done
echo "sources.sh: $(find "$OUT" -name '*.kt' -o -name '*.java' | wc -l) source files, $(grep -c . "$M/excluded.txt" 2>/dev/null || echo 0) exclusion lines"
