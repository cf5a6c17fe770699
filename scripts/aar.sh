#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (Maven puts none on the class path) and, for
# main, builds the resources with Debian's aapt: target/raldedor.ap_ for Robolectric and the
# libraries' R classes. The app's own R.java is the hand-written one in src/ (ids pinned by
# res/values/public.xml).
set -euo pipefail
kind=$1
t=target
if [ "$kind" = main ]; then classes=$t/classes; else classes=$t/test-classes; fi
mkdir -p "$classes"
packages=()
resdirs=()
for aar in "$t"/aar/"$kind"/*.aar; do
  [ -e "$aar" ] || continue
  dir=$t/aar/x/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"; done
  if [ "$kind" = main ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither the aapt2 short form of ids nor API 31's lStar.
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[^>]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      resdirs+=(-S "$dir/res")
    fi
  fi
done
[ "$kind" = main ] || exit 0

gen=$t/generated-r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$t/raldedor.ap_"
rm -f "$gen/com/raldedor/gps/R.java"
# ContextCompat.getColorStateList reads ColorStateListItem_android_lStar; it is the lStar index.
for r in $(grep -rl 'ColorStateListItem_lStar' "$gen" || true); do
  sed -i 's/\(public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\2;/' "$r"
done
javac -nowarn --release 11 -d "$classes" $(find "$gen" -name R.java)
