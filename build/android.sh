#!/usr/bin/env bash
# Prepara la parte Android della build Maven (fase generate-sources):
#  - estrae classes.jar e libs/*.jar di ogni AAR in target/classes (solo test: target/test-classes);
#  - compila con aapt le risorse dell'app e delle librerie in target/rbrecorder.ap_ (letto da
#    Robolectric) e genera R per l'app e per ogni pacchetto AndroidX che legge la propria R.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/aar/res" "$T/generated-sources/aapt"
mkdir -p "$T/aar/x" "$T/aar/res" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"

estrai_classi() { # aar destinazione
    local x="$T/aar/x/$(basename "$1" .aar)"
    unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$x" 2>/dev/null || true
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

pacchetti=()
risorse=()
for aar in "$T"/aar/main/*.aar; do
    nome=$(basename "$aar" .aar)
    estrai_classi "$aar" "$T/classes"
    if unzip -Z1 "$aar" | grep '^res/.*[^/]$' > /dev/null; then
        unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$T/aar/res/$nome"
        # aapt v1 non conosce la forma breve <id name="x"/>
        grep -rlZ '<id name=' "$T/aar/res/$nome/res" | xargs -0r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' || true
        risorse+=(-S "$T/aar/res/$nome/res")
        pacchetti+=("$(grep -o 'package="[^"]*"' "$T/aar/res/$nome/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
for aar in "$T"/aar/test/*.aar; do
    [ -e "$T/aar/main/$(basename "$aar")" ] || estrai_classi "$aar" "$T/test-classes"
done

# android:lStar (API 31) manca nel framework-res.apk di Debian (API 29): un piccolo pacchetto
# "android" lo dichiara con il suo id pubblico.
L="$T/aar/lstar"
mkdir -p "$L/res/values"
cat > "$L/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$L/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FRAMEWORK" -F "$L/lstar.apk" 2>&1 |
    grep -v '^ResourceType W' || true

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${risorse[@]}" \
    -I "$FRAMEWORK" -I "$L/lstar.apk" \
    --extra-packages "$(IFS=:; echo "${pacchetti[*]}")" \
    -J "$T/generated-sources/aapt" -F "$T/rbrecorder.ap_" 2>&1 | grep -v '^ResourceType W' || true
test -f "$T/rbrecorder.ap_"
