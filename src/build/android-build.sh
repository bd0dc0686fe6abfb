#!/usr/bin/env bash
# Android steps of the Maven build (run by exec-maven-plugin; see pom.xml).
#   android-build.sh aars      : unpack AARs, put their classes on the class path, compile resources with aapt
#   android-build.sh jni       : build the stand-in of the native library (stubs/native) with gcc
#   android-build.sh stub      : hosts file and TLS certificate of the backend stand-in (stubs/server)
set -euo pipefail

BASEDIR=${BASEDIR:?}            # ${project.basedir}
TARGET=${TARGET:?}              # ${project.build.directory}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AND=$TARGET/android

aars() {
  local main_list=$AND/aars-main.txt test_list=$AND/aars-test.txt
  command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
  [ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
  mkdir -p "$AND/aar" "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$TARGET/generated-sources/r"

  local -a res_args=() pkgs=()
  local -A seen_main=()
  # Main (compile+runtime) AARs, in Maven's resolution order (nearest first = highest overlay priority).
  IFS=: read -r -a main_aars < <(tr -d '\n' < "$main_list"; echo)
  for aar in "${main_aars[@]}"; do
    [ -n "$aar" ] || continue
    seen_main[$aar]=1
    local name; name=$(basename "$aar" .aar)
    local dir=$AND/aar/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
      fix_res_for_aapt1 "$dir"
      touch "$dir/.done"
    fi
    extract_classes "$dir" "$TARGET/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    # An R class for every library whose code uses R (non-empty R.txt).
    if [ -s "$dir/R.txt" ]; then
      local pkg; pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
  # Test-only AARs: classes go to test-classes, resources are not compiled.
  IFS=: read -r -a test_aars < <(tr -d '\n' < "$test_list"; echo)
  for aar in "${test_aars[@]}"; do
    [ -n "$aar" ] && [ -z "${seen_main[$aar]:-}" ] || continue
    local name; name=$(basename "$aar" .aar)
    local dir=$AND/aar/$name
    if [ ! -f "$dir/.done" ]; then rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"; touch "$dir/.done"; fi
    extract_classes "$dir" "$TARGET/test-classes"
  done

  # The app's own packages that use a bare R get the app's R too.
  pkgs+=(es.dorsatia.historial es.dorsatia.android_ayuda contactos.dorsatia.es.android_contactos app.calls)
  local extra; extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  local -a assets=()
  [ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")
  rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
  aapt package -f -m --auto-add-overlay \
    -M "$BASEDIR/src/main/AndroidManifest.xml" \
    -S "$BASEDIR/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I "$FRAMEWORK_RES" \
    --extra-packages "$extra" \
    -J "$TARGET/generated-sources/r" \
    -F "$AND/resources.ap_"

  local app_pkg; app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASEDIR/src/main/AndroidManifest.xml" | head -1)
  # Robolectric (4.18.1 reads these three keys) finds it on the test class path: binary resources mode.
  cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$AND/resources.ap_
android_custom_package=$app_pkg
PROPS
}

# AARs are built with aapt2, whose values syntax aapt (v1) partly lacks: rewrite it.
fix_res_for_aapt1() {
  local dir=$1
  [ -d "$dir/res" ] || return 0
  # <id name="x"/>  ->  <item type="id" name="x"/>
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
}

# Unzip an AAR's classes.jar and libs/*.jar into a class directory (drop jar manifests, signatures, module-info).
extract_classes() {
  local dir=$1 dest=$2
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$dest"
  done
  rm -f "$dest"/META-INF/MANIFEST.MF "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA "$dest"/module-info.class
}

jni() {
  local out=$TARGET/native
  mkdir -p "$out"
  local jh=${JAVA_INCLUDE_HOME:?}
  gcc -shared -fPIC -O2 -Wall -I"$jh/include" -I"$jh/include/linux" \
      -o "$out/libllamada.so" "$BASEDIR"/stubs/native/*.c
}

# Every host name the app uses points at this machine (STUB_ADDRESS, a loopback address); the
# backend stand-in serves a certificate made for those names, which the tests trust.
stub() {
  local out=$TARGET/stub names=$BASEDIR/stubs/server/hosts.txt
  mkdir -p "$out"
  sed "s/^/${STUB_ADDRESS:?} /" "$names" > "$out/hosts"
  if [ ! -f "$out/confianza.p12" ] || [ "$names" -nt "$out/confianza.p12" ]; then
    rm -f "$out"/servidor.p12 "$out"/servidor.crt "$out"/confianza.p12
    local san; san=$(sed 's/^/dns:/' "$names" | paste -sd, -)
    keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
      -ext "SAN=$san" -storetype PKCS12 -keystore "$out/servidor.p12" -storepass stubpass -keypass stubpass
    keytool -exportcert -alias servidor -keystore "$out/servidor.p12" -storepass stubpass -file "$out/servidor.crt"
    keytool -importcert -noprompt -alias servidor -file "$out/servidor.crt" -storetype PKCS12 \
      -keystore "$out/confianza.p12" -storepass stubpass
  fi
}

"$@"
