/*
 * Listener that ignores success and error events; EvernoteExporter uses it when given no listener.
 */
package unnamed;

final class NoOpExportListener implements CloudExporter.ExportListener {
    final EvernoteExporter exporter;

    NoOpExportListener(EvernoteExporter exporter) {
        this.exporter = exporter;
    }

    public final void onSuccess() {
    }

    public final void onError(Exception e) {
    }
}
