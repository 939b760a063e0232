#!/bin/bash
# Run by Maven before compiling: puts the classes of the AARs that Maven copied to target/aar on the
# class path (target/classes), then makes R for the app and every library, and the resource apk that
# Robolectric reads, with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
t=target; resources=(-S src/main/res); packages=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}; rm -rf $d; unzip -q $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -q -o $jar -d $t/classes; done
  if [ -d $d/res ]; then
    # aapt v1 does not know aapt2's short <id name="x"/>
    grep -rlZ '<id name=' $d/res | xargs -0r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    resources+=(-S $d/res)
  fi
  [ -s $d/R.txt ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
# android:lStar is newer than Debian's framework-res; core's colour inflater reads the app's lStar instead
sed -i '/name="android:lStar"/d' $t/aar/core-1.13.1/res/values/values.xml
rm -rf $t/r; mkdir -p $t/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" -J $t/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
sed -i 's/public static final class styleable {/&\n public static final int ColorStateListItem_android_lStar=styleable.ColorStateListItem_lStar;/' $t/r/androidx/core/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
mkdir -p $t/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jallevel.scanning\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/classes/com/android/tools/test_config.properties
