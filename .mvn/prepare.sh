#!/usr/bin/env bash
# Android build steps that plain Maven lacks.
#   bash .mvn/prepare.sh            resolve all dependencies; for each AAR put its
#                                   classes beside the .aar as <artifactId>-<version>.jar
#                                   (what .mvn/aar-handler puts on the class path)
#   .mvn/prepare.sh resources CP    (run by pom.xml at generate-sources) aapt 1 compiles
#                                   src/main/res + the AARs' res into target/aapt/resources.ap_,
#                                   checks the ids against R.java, writes the AARs' R classes
set -euo pipefail
cd "$(dirname "$0")/.."
DEP_PLUGIN=org.apache.maven.plugins:maven-dependency-plugin:3.8.1

fetch_aars() {  # g:a:jar:v ... -> fetch as aar outside the tree (no handler), extract classes
  local tmp log; tmp=$(mktemp -d)
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    for c in "$@"; do IFS=: read -r g a _ v <<<"$c"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; echo '</dependencies></project>'; } > "$tmp/pom.xml"
  if ! log=$(cd "$tmp" && mvn -B "$DEP_PLUGIN:build-classpath" -Dmdep.outputFile="$tmp/aars.txt" 2>&1); then
    printf '%s\n' "$log" | grep ERROR >&2; rm -rf "$tmp"; return 1
  fi
  python3 .mvn/android_res.py classes "$(cat "$tmp/aars.txt")"
  rm -rf "$tmp"
}

dependencies() {
  for _ in 1 2 3 4 5 6 7 8; do
    local out
    if out=$(mvn -B "$DEP_PLUGIN:resolve" 2>&1); then echo "prepare: dependencies resolved"; return 0; fi
    local missing
    missing=$(grep -E 'could not be resolved|Could not find artifact' <<<"$out" | sed 's/^.*could not be resolved://' \
      | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.+-]+[A-Za-z0-9]' | sort -u || true)
    if [ -z "$missing" ]; then printf '%s\n' "$out" | tail -40 >&2; return 1; fi
    # shellcheck disable=SC2086
    fetch_aars $missing
  done
  echo "prepare: dependency resolution did not settle" >&2; return 1
}

resources() {  # $1: the build's class path (exec-maven-plugin's <classpath/>)
  local out=target/aapt aars=() i=0
  rm -rf "$out" target/generated-sources/aar-r; mkdir -p "$out/aar"
  cp -r src/main/res "$out/app-res"
  IFS=: read -ra cp <<<"$1"
  for jar in "${cp[@]}"; do
    local aar="${jar%.jar}.aar"
    [ -f "$aar" ] || continue
    i=$((i + 1)); local d="$out/aar/$i"
    unzip -q -o "$aar" 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
    aars+=("$d")
  done
  python3 .mvn/android_res.py pre "$out" "${aars[@]}"
  local overlays=()
  for d in "${aars[@]}"; do [ -d "$d/res" ] && overlays+=(-S "$d/res"); done
  aapt package -f --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S "$out/app-res" "${overlays[@]}" \
    -F "$out/resources.ap_"
  aapt dump resources "$out/resources.ap_" > "$out/resources.txt"  # the final ids
  python3 .mvn/android_res.py post "$out" "${aars[@]}"
}

case "${1:-deps}" in
  deps) dependencies ;;
  resources) resources "$2" ;;
  *) echo "usage: $0 [deps | resources CLASSPATH]" >&2; exit 2 ;;
esac
