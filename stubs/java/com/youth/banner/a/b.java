// Stand-in for the image banner library of this package (obfuscated names), which no package
// registry serves. Banner click listener: a(position) is called with the tapped page index.
package com.youth.banner.a;

public interface b {
    void a(int position);
}
