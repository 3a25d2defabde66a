#!/usr/bin/env bash
# Builds the JNI library "a9sip" (src/main/jni: SipManager's SIP user agent and
# AudioCodecCtrler's codecs) into target/jni/liba9sip.so, the java.library.path of tests and runs.
# Needs gcc and the Debian package libspeex-dev.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -n "${JAVA_HOME:-}" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
    JDK="$JAVA_HOME"
else
    JDK="$(dirname "$(readlink -f "$(which javac)")")/.."
fi
mkdir -p target/jni
gcc -shared -fPIC -O2 -Wall -Wno-format-truncation -I"$JDK/include" -I"$JDK/include/linux" \
    src/main/jni/*.c -o target/jni/liba9sip.so -lspeex -lpthread
