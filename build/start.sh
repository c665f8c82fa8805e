#!/usr/bin/env bash
# The start command: builds, then launches the app under Robolectric from its launcher intent
# against the stand-in server (stubs/estate/server), and prints the screen reached.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
grep '^\[app\] ' target/surefire-reports/com.selrelio.estate.StartApp-output.txt | cut -c7-
