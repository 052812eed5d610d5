/*
 * Exporters take a status and a message history and report success as a boolean.
 */
package unnamed;

import java.util.List;

/**
 * 导出器接口。
 */
interface Exporter {

  void setEnabled(boolean enable);

  boolean export(String status, List<MessageSource> history);
}
