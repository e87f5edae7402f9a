#!/bin/bash
# Makes R.java and the resource APK with Debian's aapt, from src/main/res and the AARs that Maven copied
# to target/aar (runtime) and target/aar-test (test only); puts the AARs' classes on the class paths and
# tells Robolectric where the manifest, assets and resources are. Called by the pom: aapt.sh <android-all jar>
set -e
cd "$(dirname "$0")"
ALL_JAR="$1"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/x

# Patches an AAR's res/ for aapt 1 (see README).
patch_res() {
  local res="$1"
  find "$res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
  local declared used
  declared=$(grep -rhoE '<item (type="id" name|name="[^"]*" type)="[^"]*"' "$res" 2>/dev/null | grep -oE 'name="[^"]*"' | sort -u)
  used=$(grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$res" --include='*.xml' 2>/dev/null | sed -E 's#@\+?id/##' | sort -u)
  mkdir -p "$res/values"
  { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    for i in $used; do grep -qx "name=\"$i\"" <<<"$declared" || echo "<item type=\"id\" name=\"$i\"/>"; done
    echo '</resources>'; } > "$res/values/zz_aapt1_ids.xml"
}

# Runs aapt with its output in a log, prints the log without aapt 1's known noise and fails when aapt fails.
run_aapt() {
  local status=0
  aapt "$@" > $T/aapt.log 2>&1 || status=$?
  grep -vE 'beyond type entryCount|entry count inconsistent|libpng warning' $T/aapt.log || true
  return $status
}

RES_ARGS=()
PKGS=com.norrirex.android.soundseeder.player
for kind in aar aar-test; do
  dest=$T/classes; [ $kind = aar-test ] && dest=$T/test-classes
  for a in $T/$kind/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); d=$T/x/$n
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../../../$a")
      [ -d "$d/res" ] && patch_res "$d/res"
      touch "$d"
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd $dest && jar xf "../../$j"); done
    rm -rf $dest/META-INF
    if [ $kind = aar ] && [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
      RES_ARGS+=(-S "$d/res")
      p=$(grep -oE 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      PKGS="$PKGS:$p"
    fi
  done
done

# android-ext.apk: the public android.R entries of the android-all jar that API 29's framework-res lacks,
# with their real ids, so that newer AndroidX resources link.
EXT=$T/android-ext.apk
if [ ! -f $EXT ] || [ "$ALL_JAR" -nt $EXT ]; then
  E=$T/android-ext; rm -rf $E; mkdir -p $E/res/values
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $E/AndroidManifest.xml
  aapt dump resources $FW 2>/dev/null | grep -oE 'spec resource 0x[0-9a-f]+ android:[a-z^-]+/[A-Za-z0-9_.]+' \
    | awk '{print $4}' | sed -e 's/^android://' -e 's/^^attr-private/attr/' | sort -u > $E/have.txt
  { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    for type in attr color dimen drawable string integer bool id; do
      javap -cp "$ALL_JAR" -constants "android.R\$$type" 2>/dev/null \
        | grep -oE 'public static final int [A-Za-z0-9_]+ = -?[0-9]+' | awk '{print $5, $7}' \
        | while read -r name val; do
            grep -qx "$type/$name" $E/have.txt && continue
            id=$(printf '0x%08x' $(( val & 0xffffffff )))
            case $type in
              attr) echo "<attr name=\"$name\" format=\"reference|string|color|dimension|boolean|integer|float|fraction|enum|flags\"/>";;
              color) echo "<color name=\"$name\">#00000000</color>";;
              dimen) echo "<dimen name=\"$name\">0dp</dimen>";;
              drawable) echo "<drawable name=\"$name\">#00000000</drawable>";;
              string) echo "<string name=\"$name\">$name</string>";;
              integer) echo "<integer name=\"$name\">0</integer>";;
              bool) echo "<bool name=\"$name\">false</bool>";;
              id) echo "<item type=\"id\" name=\"$name\"/>";;
            esac
            echo "<public type=\"$type\" name=\"$name\" id=\"$id\"/>"
          done
    done
    echo '</resources>'; } > $E/res/values/values.xml
  run_aapt package -f -x -M $E/AndroidManifest.xml -S $E/res -I $FW -F $EXT
  [ -f $EXT ]
fi

ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
run_aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $EXT \
  -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" --extra-packages "$PKGS" \
  -J $T/generated-sources/r -F $T/resources.ap_
[ -f $T/resources.ap_ ] && [ -f $T/generated-sources/r/com/norrirex/android/soundseeder/R.java ]

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
P
