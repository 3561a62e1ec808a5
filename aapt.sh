# Makes R.java and the resource table from src/main/res and the support AARs' res/, and unpacks the
# AARs' classes into target/classes (Maven cannot put an AAR on a classpath).
set -e
mkdir -p target/generated-sources/r target/classes target/test-classes/com/android/tools
res="-S src/main/res"; pkgs=""; assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
for a in target/aar/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml $res $assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
printf 'android_resource_apk=%s/target/resources.ap_\nandroid_custom_package=com.mivorio.dev674080.app1023586\n' "$PWD" \
  > target/test-classes/com/android/tools/test_config.properties
