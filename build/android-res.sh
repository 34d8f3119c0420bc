#!/usr/bin/env bash
# Called by Maven (maven-antrun-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AARs:  target/aar/*.aar       compile scope -> classes into target/classes, res merged
#                   target/aar-test/*.aar  test scope    -> classes into target/test-classes
# Then Debian's aapt writes R.java for the app and for every library package whose classes read
# their own R, the resource apk, and Robolectric's com/android/tools/test_config.properties.
# Needs: apt-get install -y aapt android-framework-res unzip   (build/install-tools.sh)
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; A=$T/android; GEN=$T/generated-sources/r
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: run build/install-tools.sh" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: run build/install-tools.sh" >&2; exit 1; }
rm -rf "$A" "$GEN"; mkdir -p "$A/assets" "$GEN" $T/classes $T/test-classes/com/android/tools

res_args=(-S src/main/res); pkgs=()        # first -S wins: app res override library res
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$A/assets/"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\\$" >/dev/null; then pkgs+=("$pkg"); fi
done
for a in $T/aar-test/*.aar; do
  unzip -qo "$a" classes.jar -d "${a%.aar}"; unzip -qo "${a%.aar}/classes.jar" -d $T/test-classes
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF

IFS=:; extra="${pkgs[*]}"; unset IFS
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A "$A/assets" -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" -F "$A/resources.ap_"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$A/assets
android_resource_apk=$PWD/$A/resources.ap_
android_custom_package=com.syrelio.user.cnc
PROPS
