#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (main/ and test/): their classes go to
# target/classes or target/test-classes, their res/ to one aapt run that writes R.java for the
# app and each library package, and the resources .ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() packages=()
for scope in main test; do
  classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    dir=$T/aar/x/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ]; then
      # Debian's aapt takes <item type="id" name=…/> for the newer <id name=…/> tag
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.fennorio.mobile
PROPS
