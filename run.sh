#!/usr/bin/env bash
# Starts the product that ./build.sh materialized in product/target/products/.
#   IDE:    ./run.sh -data WS            (under xvfb-run when there is no display)
#   shell:  ./run.sh -application com.belretec.runtime.shell -data WS "indexer config list -project demo" ...
# Extra JVM options: CDT_VMARGS (default -Xmx1g). Java: $JAVA_HOME/bin/java if JAVA_HOME is set, else java on PATH.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
arch=$(uname -m)                        # x86_64 or aarch64: the names Tycho uses for the environment
[ "$arch" = arm64 ] && arch=aarch64
product="$here/product/target/products/cdt.ide/linux/gtk/$arch"
launcher=$(ls "$product"/plugins/org.eclipse.equinox.launcher_*.jar 2>/dev/null | head -n 1 || true)
[ -n "$launcher" ] || { echo "no product in $product - run ./build.sh first" >&2; exit 1; }
java="${JAVA_HOME:+$JAVA_HOME/bin/}java"
gui=1
for a in "$@"; do [ "$a" = -application ] && gui=0; done
if [ "$gui" = 1 ] && [ -z "${DISPLAY:-}" ]; then
  # shellcheck disable=SC2086
  exec xvfb-run -a -s '-screen 0 1280x1024x24' "$java" ${CDT_VMARGS:--Xmx1g} -jar "$launcher" -consoleLog "$@"
fi
# shellcheck disable=SC2086
exec "$java" ${CDT_VMARGS:--Xmx1g} -jar "$launcher" -consoleLog "$@"
