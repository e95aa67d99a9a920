#!/usr/bin/env bash
# Host setup for the print agent on Debian: installs what is missing (CUPS with the cups-pdf
# virtual printer, Xvfb, a window manager and a tray, chromium, a CJK font), starts cupsd and
# adds the printer PDF.
# It does nothing on a machine that has it all.
set -e
packages="cups cups-bsd printer-driver-cups-pdf xvfb xauth openbox trayer chromium fonts-wqy-zenhei"
missing=""
for p in $packages; do
    dpkg -s "$p" >/dev/null 2>&1 || missing="$missing $p"
done
if [ -n "$missing" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi
if ! pgrep -x cupsd >/dev/null; then
    cupsd
    for i in $(seq 1 50); do lpstat -r | grep -q "is running" && break; sleep 0.2; done
fi
if ! lpstat -p PDF >/dev/null 2>&1; then
    lpadmin -p PDF -v cups-pdf:/ -E -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
fi
