#!/bin/sh
# Android resources + AAR classes for the Maven build (exec-maven-plugin, phase generate-sources).
# usage: android-res.sh <basedir> <build dir> <java.home> <app package> [manifest-merger class path]
# In:  <build>/aars/{main,test}/*.aar      (maven-dependency-plugin copy-dependencies)
#      <build>/android/framework/{resources.arsc,AndroidManifest.xml}  (from android-all, for aapt -I)
# Out: classes.jar (+ libs/*.jar) of each AAR unpacked into <build>/classes (main) or <build>/test-classes (test);
#      R classes (app + every library package with an R.txt) compiled into <build>/classes;
#      <build>/android/AndroidManifest.xml (app manifest merged with every AAR's, if a merger class path is given),
#      <build>/android/resources.ap_ and com/android/tools/test_config.properties for Robolectric.
set -eu
BASE=$1; T=$2; JH=$3; PKG=$4; MERGER_CP=${5:-}
A=$T/android
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found: apt-get install -y aapt" >&2; exit 1; }
if command -v unzip >/dev/null; then x() { unzip -q -o "$1" -d "$2" || [ $? -le 1 ]; };  # 1: a warning (an empty jar)
else x() { (cd "$2" && "$JH/bin/jar" -x -f "$1"); }; fi
rm -rf "$A/aar" "$A/gen" "$A/assets" "$A/framework.apk" "$A/resources.ap_" "$A/AndroidManifest.xml"
mkdir -p "$A/aar" "$A/gen" "$A/assets" "$T/classes" "$T/test-classes"

# aapt reads only an APK-like zip; android-all's table (not 15's: newer format) is enough to link against.
(cd "$A/framework" && "$JH/bin/jar" -c -M -0 -f "$A/framework.apk" AndroidManifest.xml resources.arsc)

RES="-S $BASE/src/main/res"   # first -S wins on conflicts, libraries are overlays (--auto-add-overlay)
PKGS=""; LIBS=""
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$A/aar/$(basename "$aar" .aar)
    mkdir -p "$d" && x "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && x "$j" "$dest"
    done
    # aapt (v1) predates the <id name=".."/> shorthand and the macros that newer AARs use
    [ -d "$d/res" ] && python3 "$(dirname "$0")/aar-res-fix.py" "$d/res"
    rm -rf "$dest/META-INF/MANIFEST.MF"
    [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ] && RES="$RES -S $d/res"
    [ -d "$d/assets" ] && cp -R "$d/assets/." "$A/assets/"
    LIBS="$LIBS:$d/AndroidManifest.xml"
    if [ -s "$d/R.txt" ]; then
      p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
      PKGS="$PKGS:$p"
    fi
  done
done
[ -d "$BASE/src/main/assets" ] && cp -R "$BASE/src/main/assets/." "$A/assets/"

MANIFEST=$BASE/src/main/AndroidManifest.xml
if [ -n "$MERGER_CP" ]; then   # com.android.tools.build:manifest-merger, as AGP merges (providers, activities of libraries)
  "$JH/bin/java" -cp "$MERGER_CP" com.android.manifmerger.Merger --main "$MANIFEST" --libs "${LIBS#:}" \
    --placeholder "applicationId=$PKG" --out "$A/AndroidManifest.xml" --log WARNING
  MANIFEST=$A/AndroidManifest.xml
fi

# shellcheck disable=SC2086
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" $RES -A "$A/assets" \
  -I "$A/framework.apk" -J "$A/gen" --extra-packages "${PKGS#:}" \
  -F "$A/resources.ap_"

"$JH/bin/javac" -nowarn -encoding UTF-8 --release 8 -d "$T/classes" $(find "$A/gen" -name R.java) 2>&1 \
  | grep -v -e 'source value 8 is obsolete' -e 'target value 8 is obsolete' -e '-Xlint:-options' -e '^[0-9]* warning' || true

mkdir -p "$T/generated-test-resources/android/com/android/tools"
cat > "$T/generated-test-resources/android/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$A/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-res.sh: linked $(echo "$RES" | grep -o -- '-S' | wc -l) res dirs; R for $(echo "$PKG$PKGS" | tr ':' '\n' | wc -l) packages"
