#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs
# to target/aars (compile/runtime scope) and target/test-aars (test scope).
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes  (test-scope AARs -> target/test-classes)
#  2. aapt v1: R.java for the app and every library package + resource apk target/app.ap_; R.java -> javac -> target/classes
#  3. com/android/tools/test_config.properties (Robolectric "build system API") on the test classpath
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
res=() pkgs=()
for aar in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  d=${aar%.aar}; out=$T/classes
  [[ $aar == "$T"/test-aars/* ]] && out=$T/test-classes
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  # a library whose code uses R has a non-empty R.txt: it needs an R class in its manifest package
  [ -s "$d"/R.txt ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)")
  [ -d "$d"/res ] || continue
  res+=(-S "$d"/res)
  # API 30+ qualified dirs (values-v31, color-v31...) reference android: resources missing from the API 29 framework-res.apk
  rm -rf "$d"/res/*-v3?
  # aapt2-era syntax aapt v1 rejects: <id name=".."/>; format="" on android: attrs; percentages in <dimen>;
  # forward @id/ references inside a layout (@+id/ means the same)
  find "$d"/res -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/name="android:/s/ format="[^"]*"//' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#' {} +
  find "$d"/res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
done
mkdir -p "$T/gen"
old_r=$(find "$T/gen" -name R.java -exec cat {} + | md5sum)
# first -S wins, so the app's res comes first; --auto-add-overlay lets the library dirs add new resources
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" -F "$T/app.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# ids are compiled into the classes that use them: when R changes, those are compiled again
[ "$old_r" = "$(find "$T/gen" -name R.java -exec cat {} + | md5sum)" ] || rm -rf "$T/classes/cn" "$T/test-classes/cn" "$T/test-classes/stubs"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=cn.soltera.app.android.marshmallow_home
EOP
