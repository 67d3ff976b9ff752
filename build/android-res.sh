#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build dir>/aar (classes into target/classes, res/ and manifest beside them)
# and makes R for the app, the library, the TV package and the application id (BuildConfig.APPLICATION_ID) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=()
packages="com.vallenex.android:com.vallenex.itvfusion.tv.yourtv"
for aar in "$T"/aar/*.aar; do
  d="${aar%.aar}"
  if [ ! -f "$d/.unpacked" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
    # aapt v1 does not know the <id name="x"/> tag
    [ -d "$d/res" ] && { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    touch "$d/.unpacked"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done
# data-binding layouts: what the data-binding compiler does before aapt (see databinding-layouts.py)
rm -rf "$T/res-processed" && cp -r src/main/res "$T/res-processed"
python3 build/databinding-layouts.py "$T/res-processed"
# a build variant (mvn -Dvariant=NAME): src/NAME/res over src/main/res (aapt: the first -S wins), @variant.server@ in
# its values being the variant.server property
variant_args=()
rm -rf "$T/res-variant"
if [ -n "${VARIANT:-}" ]; then
  cp -r "src/$VARIANT/res" "$T/res-variant"
  find "$T/res-variant" -name '*.xml' -exec sed -i "s#@variant.server@#${VARIANT_SERVER}#g" {} +
  variant_args=(-S "$T/res-variant")
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${variant_args[@]}" -S "$T/res-processed" "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$packages"
root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.vallenex.android.itvfusion
PROPS
