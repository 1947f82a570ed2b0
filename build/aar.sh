#!/usr/bin/env bash
# Run by Maven (generate-sources) after dependency:copy-dependencies put the AARs in target/aar.
# Maven puts no AAR on a class path: each AAR's classes.jar is unpacked into target/classes
# (test-classes for the test libraries). Debian's aapt then builds the resource table from the
# app's res and the AARs' res, and writes the libraries' R classes (the app's R.java stays).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r
res=() pacotes=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aar/x/$n
  mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$a")
  case $n in monitor-*|espresso-*) destino=$t/test-classes ;; *) destino=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && (cd "$destino" && jar xf "$OLDPWD/$d/classes.jar")
  case $n in monitor-*|espresso-*) continue ;; esac
  pacotes+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's#<id name=#<item type="id" name=#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
extras=$(IFS=:; echo "${pacotes[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
  -J $t/generated-sources/r --custom-package "${pacotes[0]}" --extra-packages "$extras"
# androidx.core links against the API 31 field that aapt v1 leaves out.
find $t/generated-sources/r -name R.java -exec sed -i -E \
  's#(public static (final )?int ColorStateListItem_lStar ?= ?([^;]+);)#\1 public static final int ColorStateListItem_android_lStar = \3;#' {} +
# Robolectric's binary resources.
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=live.telas.app
EOF
