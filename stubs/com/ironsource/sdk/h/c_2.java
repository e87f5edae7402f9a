// Stand-in for the IronSource SDK's (not served) file of its storage: a File in a directory.
package com.ironsource.sdk.h;

import java.io.File;

public class c_2 extends File {
    public c_2(String parent, String child) {
        super(parent, child);
    }
}
