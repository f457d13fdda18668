#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that Maven copied, puts their
# classes in target/classes, runs Debian's aapt over the app's and the libraries' resources (R
# classes and the resource table), and writes Robolectric's test_config.properties.
set -euo pipefail
aars=$1
target=$2
top=$(pwd)
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/aapt" "$target/test-classes/com/android/tools"
res=()
for aar in "$aars"/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/aapt" -F "$target/app.ap_" \
  --extra-packages com.example.choosefile:com.selravel.office:android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.v7.cardview:android.support.transition:android.support.v7.recyclerview:com.bumptech.glide:xyz.doikki.videoplayer:xyz.doikki.videocontroller
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=uni.UNIEAB863E
PROPS
