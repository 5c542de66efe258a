#!/usr/bin/env python3
"""Stand-in for the portal web server, which can't be had here: serves stubs/portal/ (the start
page, images, a video, a document and the JSON documents that ApiService asks for under api/),
and admin/genImage.php, which answers with the image that its `image` query names.
Usage: portal.py [port] (8080 by default, the app's portal_uri setting)."""
import http.server
import os
import sys
import urllib.parse

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "portal")


class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=ROOT, **kwargs)

    def translate_path(self, path):
        url = urllib.parse.urlsplit(path)
        if url.path.endswith("/admin/genImage.php"):
            path = urllib.parse.parse_qs(url.query).get("image", [""])[0]
        return super().translate_path(path)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
