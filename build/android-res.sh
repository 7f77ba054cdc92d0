#!/usr/bin/env bash
# AARs (copied by maven-dependency-plugin to target/aar-files/{main,test}) -> classes in target/classes
# (test-only AARs: target/aar-test-classes), R.java for the app + every library package in
# target/generated-sources/r, merged assets, resource apk target/resources.ap_, Robolectric test_config.
set -euo pipefail
BASE=$(cd "$1" && pwd); T="$BASE/target"; APP_PKG="$2"
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "apt-get install -y aapt android-framework-res" >&2; exit 1; }

# maven-dependency-plugin can't unpack .aar ("No such archiver: 'aar'"), so unzip here
for kind in main test; do
  out="$T/aar"; cls="$T/classes"; [ $kind = test ] && { out="$T/aar-test"; cls="$T/aar-test-classes"; }
  rm -rf "$out"; mkdir -p "$out" "$cls"
  for f in "$T/aar-files/$kind"/*.aar; do
    [ -f "$f" ] || continue
    d="$out/$(basename "$f" .aar)"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$cls"; done
  done
done

# aapt (v1) rejects what aapt2 accepts: <id name="x"/> (lifecycle 2.3, savedstate 1.1), format= on an
# android: attr in a declare-styleable (constraintlayout 2.x), forward "@id/x" in layouts (material 1.4)
for f in "$T"/aar/*/res/*/*.xml; do
  case "$f" in
    */res/values*) sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' "$f" ;;
    *) sed -i -e 's#"@id/#"@+id/#g' "$f" ;;
  esac
done

RES=(-S "$BASE/src/main/res"); PKGS=()
rm -rf "$T/merged-assets"; mkdir -p "$T/merged-assets"
if [ -d "$BASE/src/main/assets" ]; then cp -r "$BASE/src/main/assets/." "$T/merged-assets/"; fi
for d in "$T"/aar/*/; do
  if [ -d "${d}assets" ]; then cp -rn "${d}assets/." "$T/merged-assets/"; fi   # threetenabp: TZDB.dat
  [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ] || continue
  RES+=(-S "${d}res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then PKGS+=("$p"); fi
done

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  "${RES[@]}" -A "$T/merged-assets" --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$BASE/src/main/AndroidManifest.xml" "$T/resources.ap_" "$APP_PKG" > "$T/test-classes/com/android/tools/test_config.properties"
