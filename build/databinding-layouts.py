#!/usr/bin/env python3
"""Does to the data-binding layouts of a resource folder what the data-binding compiler does
before aapt sees them: a layout whose root is <layout> loses that wrapper and its <data> block,
its root view is tagged "layout/NAME_0", and each other view that holds an <include> is tagged
"binding_N" (N from 1, in document order), which is how the bindings find them
(ViewDataBinding.mapBindings). Other files are left as they are.

Usage: databinding-layouts.py RES_DIR (changed in place)."""
import glob
import os
import sys
from xml.dom import minidom

ANDROID_TAG = "android:tag"


def elements(node):
    return [n for n in node.childNodes if n.nodeType == n.ELEMENT_NODE]


def tag_include_holders(node, counter):
    for child in elements(node):
        if child.tagName == "include":
            continue
        if any(c.tagName == "include" for c in elements(child)):
            counter[0] += 1
            child.setAttribute(ANDROID_TAG, "binding_%d" % counter[0])
        tag_include_holders(child, counter)


def process(path):
    doc = minidom.parse(path)
    layout = doc.documentElement
    if layout.tagName != "layout":
        return
    root = [e for e in elements(layout) if e.tagName != "data"][0]
    for name, value in layout.attributes.items():
        if name.startswith("xmlns") and not root.hasAttribute(name):
            root.setAttribute(name, value)
    name = os.path.splitext(os.path.basename(path))[0]
    root.setAttribute(ANDROID_TAG, "layout/%s_0" % name)
    counter = [0]
    tag_include_holders(root, counter)
    doc.replaceChild(root, layout)
    with open(path, "w", encoding="utf-8") as out:
        out.write(doc.toxml(encoding="utf-8").decode("utf-8"))


for layout_file in glob.glob(os.path.join(sys.argv[1], "layout*", "*.xml")):
    process(layout_file)
