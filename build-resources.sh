#!/usr/bin/env bash
# Maven's generate-sources step: unpacks each AAR (its classes onto the class path), runs Debian's
# aapt over the app's and the AARs' resources (R.java and the resource file Robolectric reads),
# and writes the test_config.properties that points Robolectric at them.
set -e
aars=target/aars
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
res="-S src/main/res"; pkgs=""
for a in $aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "../$(basename "$a")")
  # unzip's status 11 only says that the jar holds no META-INF to leave out.
  [ ! -f "$d/classes.jar" ] || (cd target/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ])
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx's AARs are there for their classes alone (see the pom); their resources clash with the support library's.
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] && [ "${p#androidx.}" = "$p" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml $res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/app.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.dravelor.nambukeco\n' \
  "$PWD/target/app.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
  > target/test-classes/com/android/tools/test_config.properties
