#!/bin/bash
# Does what Android's build tools would: puts the unpacked libraries' classes on the class path, runs Debian's
# aapt over the app's and the libraries' resources (R.java and one resource apk) and tells Robolectric of them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aars
res=(-S src/main/res) pkgs=() assets=()
for a in $t/aar-files/*.aar; do
  d=$t/aars/$(basename "$a" .aar)/
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  dest=$t/classes
  [[ $(basename "$d") == androidx.test.monitor-* ]] && dest=$t/test-classes
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $dest; done
  [ -n "$(ls -A "$d"assets 2>/dev/null)" ] && assets+=(-A "$d"assets)
  if [ -d "$d"res ]; then
    res+=(-S "$d"res)
    pkgs+=("$(grep -o 'package="[^"]*"' "$d"AndroidManifest.xml | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.zentarix.apps.chugunka
EOT
