#!/bin/bash
# The start: runs the stand-in portal on this machine (port 8080, the app's portal_uri setting)
# and launches the app under Robolectric, its host (src/test/java/com/privivio/beast/Start.kt).
# Robolectric draws the screenshot only on x86_64, where its native graphics library exists.
set -e
cd "$(dirname "$0")/../.."
python3 stubs/portal.py 8080 &
trap 'kill $!' EXIT
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode
