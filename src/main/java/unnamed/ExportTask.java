/*
 * An export job is started with a status string and a message list, and it reports how it ended
 * through an ExportCallback with one success and one failure method.
 */
package unnamed;

import java.util.List;

public interface ExportTask {

  /**
   * 调用以启动实际的导出操作。
   */
  void start(String status, List<MessageSource> messages);

  /**
   * 设置用于监听任务状态的回调。
   *
   * @param callback  在任务结束时通知任务的成功或失败。
   */
  void setCallback(ExportCallback callback);

  /**
   * 用于表达任务结果的回调接口。
   */
  interface ExportCallback {
    /**
     * 在任务成功时调用。
     */
    void onSuccess();

    /**
     * 在任务失败时调用。
     */
    void onFailure();
  }
}
