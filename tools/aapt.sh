#!/usr/bin/env bash
# Build step for the Android side, run by Maven in generate-sources with target/ as $1:
# unpacks the classes of every AAR in target/aar into target/classes, compiles src/main/res
# together with the AARs' resources with Debian's aapt into the R classes
# (target/generated-sources/r) and a resource apk, and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
libres=$target/aar-res
rm -rf "$gen" "$libres"
mkdir -p "$gen" "$libres" "$target/classes"

packages=()
resdirs=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$libres/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither attributes newer than its framework nor the <id> shorthand
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e '/<attr name="android:lStar"\/>/d' \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        resdirs+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m -0 tflite --auto-add-overlay --extra-packages "$extra" \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resdirs[@]}" "${assets[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_"

# android:lStar (API 31) was dropped above; put it back into the ColorStateListItem styleable of
# every R, since androidx.core reads R.styleable.ColorStateListItem_android_lStar at run time
python3 - "$gen" <<'PY'
import pathlib, re, sys
lstar = 0x01010647
for r in pathlib.Path(sys.argv[1]).rglob('R.java'):
    s = r.read_text()
    m = re.search(r'int\[\] ColorStateListItem = \{([^}]*)\}', s)
    if not m or 'ColorStateListItem_android_lStar' in s:
        continue
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-f]+', m.group(1))]
    pos = sum(1 for i in ids if i < lstar)
    ids.insert(pos, lstar)
    s = s[:m.start(1)] + ' ' + ', '.join('0x%08x' % i for i in ids) + ' ' + s[m.end(1):]
    s = re.sub(r'(int ColorStateListItem_\w+ = )(\d+);',
               lambda k: k.group(1) + str(int(k.group(2)) + (int(k.group(2)) >= pos)) + ';', s)
    s = s.replace('public static final int ColorStateListItem_alpha',
                  'public static final int ColorStateListItem_android_lStar = %d;\n'
                  '        public static final int ColorStateListItem_alpha' % pos, 1)
    r.write_text(s)
PY

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorsabex.ugvassistant
EOF
