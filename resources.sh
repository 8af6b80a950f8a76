#!/usr/bin/env bash
# Links the app's, Capacitor's and the AARs' resources with aapt into target/app.apk and R classes,
# puts the AARs' classes beside the app's, and tells Robolectric where the linked app lies.
set -e
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $capacitor/res)
packages=com.getcapacitor.android
for file in target/aar/*.aar; do
  aar=${file%.aar}
  unzip -qo "$file" -d "$aar"
  unzip -qo "$aar/classes.jar" -d target/classes
  [ -d "$aar/res" ] || continue
  # aapt v1 refuses <id name="x"/>; the same id written as an item links.
  find "$aar/res" -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res+=(-S "$aar/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
done
mkdir -p target/gen target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$packages" -I $framework -J target/gen -F target/app.apk
# The update that the tests offer: this package at version 1.0.1.
aapt package -f -M src/test/update/AndroidManifest.xml -I $framework -F target/update.apk
# src/main/java holds the app's own R with its fixed ids.
rm target/gen/cn/calredor/creator/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.apk
android_merged_assets=$PWD/$capacitor/assets
android_custom_package=cn.calredor.creator
PROPERTIES
