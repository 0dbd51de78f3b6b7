#!/bin/sh
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR dependency into $AARS/ (copy-dependencies; its unpack goals know no 'aar').
# 1. puts each AAR's classes.jar and libs/*.jar on the class path (unzips them into target/classes)
# 2. aapt (v1, Debian) over app res + all AAR res: R.java for the app and every library package,
#    and the binary resources .ap_ that Robolectric loads
# 3. writes com/android/tools/test_config.properties (Robolectric's build-system API)
set -e
AARS=$1 MANIFEST=$2 RES=$3 TARGET=$4
CLASSES=$TARGET/classes TEST_CLASSES=$TARGET/test-classes

mkdir -p "$CLASSES" "$TARGET/generated-sources/r" "$TEST_CLASSES/com/android/tools"
for f in "$AARS"/*.aar; do [ -d "${f%.aar}" ] || unzip -qo "$f" -d "${f%.aar}"; done
for j in "$AARS"/*/classes.jar "$AARS"/*/libs/*.jar; do
  if [ -f "$j" ]; then unzip -qo "$j" -d "$CLASSES"; fi
done

# aapt v1 predates two idioms found in AndroidX res: <id name=".."/> and android:lStar (API 31,
# absent from Debian's API-29 framework-res.apk; renamed so R.styleable keeps the field name).
sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#' \
  "$AARS"/*/res/values*/*.xml 2>/dev/null || true

# every AAR with res/: add it to aapt (-S) and generate its R class (--extra-packages)
S="" PKGS=""
for r in "$AARS"/*/res; do
  [ -d "$r" ] || continue
  S="$S -S $r"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${r%/res}/AndroidManifest.xml" | head -1)"
done
APP_RES=""; [ -d "$RES" ] && APP_RES="-S $RES"
rm -f "$TARGET/resources.ap_"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" $APP_RES $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_" \
  --extra-packages "${PKGS#:}" > "$TARGET/aapt.log" 2>&1 || { cat "$TARGET/aapt.log" >&2; exit 1; }

rm -f "$TARGET/generated-sources/r/app/evdaren/R.java"  # src/main/java/app/evdaren/R.java is the app's R
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$PKG
EOF
