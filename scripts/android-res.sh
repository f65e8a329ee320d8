#!/bin/bash
# Android resource/AAR step for a plain Maven build (no Gradle, no Android SDK).
# Usage: android-res.sh <project basedir> [minSdk] [targetSdk]
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied
#   compile-scope AARs to target/aar-files/ and all test-class-path AARs to target/aar-files-test/.
# It
#  1. unzips every AAR to target/aar/<groupId.artifactId>/ (test-only ones to target/aar-test/);
#  2. merges each AAR's classes.jar (+ libs/*.jar) into target/classes (compile scope)
#     or target/test-classes (test-only), which puts them on the compile and test class path;
#  3. runs Debian's aapt (v1) over the app res + every AAR's res (as overlays) and generates
#     R.java for the app package and every library package (--extra-packages) into
#     target/generated-sources/r, plus the resources apk target/resources.ap_ (-F);
#  4. writes com/android/tools/test_config.properties (what AGP hands Robolectric) into
#     target/test-classes so Robolectric loads the app's resources from that apk.
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
MIN_SDK="${2:-16}"
TARGET_SDK="${3:-23}"
T="$BASE/target"
SRC_MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_RES="$BASE/src/main/res"
APP_ASSETS="$BASE/src/main/assets"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
GEN="$T/generated-sources/r"
AAPT="${AAPT:-aapt}"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

unzip_all() { # zip destdir
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
unzip_classes() { # jar destdir  (without META-INF; unzip exits 11 when the jar has no META-INF)
  if command -v unzip >/dev/null; then
    unzip -q -o "$1" -x 'META-INF/*' -d "$2" 2> >(grep -v 'excluded filename not matched' >&2) || [ $? -eq 11 ]
  else (cd "$2" && jar xf "$1" && rm -rf META-INF); fi
}

# 1 + 2: unzip AARs, classes onto the class path
rm -rf "$T/aar" "$T/aar-test"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
for kind in "" "-test"; do
  for a in "$T/aar-files$kind"/*.aar; do
    [ -f "$a" ] || continue
    name=$(basename "$a" .aar)
    # aar-files-test holds every AAR of the test class path: keep only those not in compile scope
    [ "$kind" = "-test" ] && [ -f "$T/aar-files/$name.aar" ] && continue
    dir="$T/aar$kind/$name"; mkdir -p "$dir"; unzip_all "$a" "$dir"
    dest="$T/classes"; [ "$kind" = "-test" ] && dest="$T/test-classes"
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$j" ] && unzip_classes "$j" "$dest"; done
  done
done

# the manifest aapt and Robolectric see: the app's, with <uses-sdk> added when it has none
# (Gradle projects keep minSdk/targetSdk in build.gradle)
MANIFEST="$T/android/AndroidManifest.xml"
mkdir -p "$(dirname "$MANIFEST")"
if grep -q '<uses-sdk' "$SRC_MANIFEST"; then cp "$SRC_MANIFEST" "$MANIFEST"
else perl -0pe "s|(<manifest\\b[^>]*>)|\$1\n    <uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" />|s" "$SRC_MANIFEST" > "$MANIFEST"
fi
APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
# Gradle manifest placeholder
sed -i "s/\${applicationId}/$APP_PKG/g" "$MANIFEST"

# 3: aapt. -S order matters: the first -S wins, later ones are overlays
# (--auto-add-overlay adds the resources the app does not define).
RES_ARGS=()
[ -d "$APP_RES" ] && RES_ARGS+=(-S "$APP_RES")
PKGS=()
for d in "$T"/aar/*/ "$T"/aar-test/*/; do
  [ -d "$d" ] || continue
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then RES_ARGS+=(-S "${d}res"); fi
  pkg=$(grep -o 'package="[^"]*"' "${d}AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
ASSET_ARGS=(); [ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")
# one R class per library package (two AARs may share one, e.g. android.support.graphics.drawable)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)

rm -rf "$GEN"; mkdir -p "$GEN"
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
{ set +x; } 2>/dev/null

# 4: Robolectric reads /com/android/tools/test_config.properties from the test class path
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-res: $(echo "$EXTRA" | tr : '\n' | grep -c .) library R packages + $APP_PKG.R in $GEN; resources apk $T/resources.ap_"
