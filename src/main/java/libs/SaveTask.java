/*
 * Runs one save of an editor file: the activity writes the text locally, the result may then be
 * uploaded to the file's writable source, and a SaveFinisher is posted to the activity's handler.
 * An exception from any step is logged and shown as a toast instead of propagating, and the file's
 * save is finished either way.
 */
package libs;

import com.fenbemex.activities.CodeEditorActivity;

public final class SaveTask implements SaveCallback {
    public final CodeEditorActivity activity;
    public final EditorFile file;
    public final boolean finishAfter;
    public final boolean skipUpload;

    public SaveTask(CodeEditorActivity codeEditorActivity, EditorFile editorFile, boolean finishAfter) {
        this.activity = codeEditorActivity;
        this.file = editorFile;
        this.skipUpload = false;
        this.finishAfter = finishAfter;
    }

    @Override // libs.SaveCallback
    public final void save(TaskHandle handle) {
        EditorFile editorFile = this.file;
        boolean finishAfter = this.finishAfter;
        CodeEditorActivity codeEditorActivity = this.activity;
        try {
            BookItem bookItem = codeEditorActivity.writeFile(editorFile, editorFile.getText(), false, editorFile.encoding, editorFile.newline);
            BookItem uploaded;
            // Temporary files are saved locally only; uploaded stays null, so the finisher
            // receives no uploaded item.
            if (this.skipUpload || editorFile.isTemp) {
                Log.debug("CodeEditorActivity", "Save temp file.");
                uploaded = null;
            } else if (editorFile.hasSource && editorFile.source.writable) {
                // Write the saved content back to the file's source location.
                ArchiveReader reader = FileResolver.getReader(editorFile.path);
                ContentSupplier supplier = new ContentSupplier(0, bookItem);
                uploaded = reader.upload(new Transfer(supplier), 0L, editorFile.path, null, null, true);
                // A null upload result is turned into an exception, so the catch block reports it
                // and no finisher is posted.
                if (uploaded == null) {
                    throw new Exception("Couldn't upload! >> " + editorFile.path);
                }
                // For remote readers, the uploaded item's id is recorded both on the current item
                // and as the intent's real_id extra, and a change notice is sent only when the
                // uploaded modification time differs from a valid item created for the same path.
                if (reader.isRemote()) {
                    BookItem target = BookItem.create(reader, editorFile.path, editorFile.uploadName, false);
                    codeEditorActivity.currentItem.realId = uploaded.id;
                    codeEditorActivity.getIntent().putExtra("real_id", uploaded.id);
                    if (uploaded.modified != target.modified && target.isValid(0)) {
                        AsyncRunner.notifyChanged(target, false);
                    }
                }
            } else {
                uploaded = null;
            }
            // finishAfter is passed through unchanged, and the finisher runs on the handler's
            // thread.
            codeEditorActivity.handler.post(new SaveFinisher(codeEditorActivity, editorFile, uploaded, bookItem, finishAfter, 0));
        } catch (Throwable error) {
            Log.error("CodeEditorActivity", "SC", StringUtils.toLogString(error));
            ToastUtils.show(StringUtils.toMessage(error));
        }
        // Reached after both success and a caught failure, so the file's save state always ends.
        editorFile.finishSave();
    }
}
