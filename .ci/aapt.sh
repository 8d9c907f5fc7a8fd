#!/bin/bash
# Links the app's resources with the AARs' into target/resources.ap_ and writes R.java for the app,
# for every library package, and for the project's own packages that import R.
set -e
cd "$(dirname "$0")/.."
rm -rf target/res target/gen && mkdir -p target/res target/gen
RES=""; PKGS="com.fenlerel.ixbeto.viewer:com.fenlerel.connect.client:com.fenlerel.base:com.fenlerel.libs.ixbeto:com.fenlerel.libs.msbase"
for d in target/aar/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d"); cp -r "$d/res" "target/res/$n"; RES="$RES -S target/res/$n"
  PKGS="$PKGS:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
find target/res -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen --extra-packages "$PKGS" -F target/resources.ap_
# androidx.core reads ColorStateListItem_android_lStar (API 31, unknown to that framework-res): it
# gets the index of the library's own lStar, which no colour list here sets either.
find target/gen -name R.java -exec sed -i -E 's#^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +
