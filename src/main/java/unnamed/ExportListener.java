package unnamed;

import android.net.Uri;

/**
 * 导出监听器
 */
public interface ExportListener {
  /**
   * 成功回调
   */
  void onSuccess(Uri uri, String path);

  /**
   * 错误回调
   */
  void onAuthError();
}
