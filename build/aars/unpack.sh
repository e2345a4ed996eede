#!/bin/sh
# Run by build/aars in the folder of the fetched AARs: each one's classes.jar goes to target/aar/NAME.jar at the
# project's root, and its resources to target/aar-res/NAME/res for aapt, with the two forms Debian's aapt can't
# read rewritten (android:lStar is unknown to its framework-res; ids are read only as <item type="id">).
# target/aar-res/packages.txt lists the libraries' packages, so aapt makes their R classes.
set -e
root=$1
mkdir -p "$root/target/aar"
rm -rf "$root/target/aar-res" && mkdir -p "$root/target/aar-res"
for f in *.aar; do
  n=${f%.aar}
  unzip -p "$f" classes.jar > "$root/target/aar/$n.jar"
  if unzip -l "$f" 'res/*' 2>/dev/null | grep -q 'res/.*\.xml'; then
    unzip -q -o "$f" 'res/*' AndroidManifest.xml -d "$root/target/aar-res/$n"
    find "$root/target/aar-res/$n/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' {} +
    grep -o 'package="[^"]*"' "$root/target/aar-res/$n/AndroidManifest.xml" | head -1 | cut -d'"' -f2
  fi
done | sort -u | paste -sd: > "$root/target/aar-res/packages.txt"
