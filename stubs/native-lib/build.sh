#!/bin/sh
# Builds the native-lib stand-in: sh build.sh <java.home> <out dir>
# Produces <out dir>/libnative-lib.so; skips the build when it is newer than native-lib.c.
set -e
[ $# -eq 2 ] || { echo "usage: sh build.sh <java.home> <out dir>" >&2; exit 2; }
jhome=$1
out=$2
src=$(cd "$(dirname "$0")" && pwd)/native-lib.c
so=$out/libnative-lib.so

# java.home may be a JRE inside a JDK (no include/ there): try its parent.
if [ ! -f "$jhome/include/jni.h" ] && [ -f "$jhome/../include/jni.h" ]; then
    jhome=$jhome/..
fi
[ -f "$jhome/include/jni.h" ] || { echo "build.sh: no include/jni.h under $1 or its parent" >&2; exit 1; }

mkdir -p "$out"
if [ -f "$so" ] && [ "$so" -nt "$src" ]; then
    exit 0
fi
gcc -shared -fPIC -O2 -Wall -I"$jhome/include" -I"$jhome/include/linux" -o "$so" "$src"
