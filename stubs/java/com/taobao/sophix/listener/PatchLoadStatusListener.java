// Stand-in for the hot-fix SDK of this package, which no package registry serves.
// Callback that receives the result of a patch query or load.
package com.taobao.sophix.listener;

public interface PatchLoadStatusListener {
    void onLoad(int mode, int code, String info, int handlePatchVersion);
}
