#!/bin/bash
# Installs the system packages the build needs (Debian: aapt, android-framework-res, unzip),
# then builds the app and runs every test.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
    apt-get update
    apt-get install -y aapt android-framework-res unzip
fi
mvn -B clean test
