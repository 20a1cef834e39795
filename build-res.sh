#!/usr/bin/env bash
# Maven's generate-sources step for what it has no plugin for: unpacks the AARs that
# dependency:copy-dependencies left in target/aar, links the app's resources with theirs through
# Debian's aapt (library R classes, target/resources.ap_), checks the ids pinned in
# res/values/public.xml against R.java and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target; X=$T/aar/x; GEN=$T/generated-sources/r
rm -rf "$X" "$GEN" "$T/r-txt"
mkdir -p "$X" "$GEN" "$T/r-txt" "$T/classes" "$T/test-classes/com/android/tools"

res=(); pkgs=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); dir=$X/$name
  unzip -q -o "$aar" -d "$dir"
  # Test-only AARs go to the test class path; their resources are not used under Robolectric.
  if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # META-INF keeps the .kotlin_module files that Kotlin needs to find top-level functions.
    [ ! -f "$jar" ] || unzip -qq -o "$jar" -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 wants <item type="id"/> and knows no attribute newer than the API 29 framework.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done

aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --output-text-symbols "$T/r-txt" -F "$T/resources.ap_"

# The app's R is the one in src/main/java.
rm "$GEN/com/zentavan/solarcharger/R.java"
# ColorStateListInflaterCompat reads android:lStar, which was dropped above.
sed -i -E 's/^( *)public static int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' \
  "$GEN/androidx/core/R.java"

# Each pinned id must be the one R.java holds and the one aapt gave.
grep -o '<public [^>]*>' src/main/res/values/public.xml | while read -r line; do
  type=$(sed -E 's/.*type="([^"]+)".*/\1/' <<<"$line")
  name=$(sed -E 's/.*name="([^"]+)".*/\1/; s/\./_/g' <<<"$line")
  id=$(sed -E 's/.*id="([^"]+)".*/\1/' <<<"$line")
  grep -q "int $type $name $id\$" "$T/r-txt/R.txt" || { echo "aapt gave $type/$name another id than $id"; exit 1; }
  grep -q "int $name = $id;" src/main/java/com/zentavan/solarcharger/R.java || { echo "R.java has no $name = $id"; exit 1; }
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zentavan.solarcharger
EOF
