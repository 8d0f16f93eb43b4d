package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class LoadEntriesTask extends SafeRunnable {
    private PageRepository repository;
    private int maxCount;
    final PageRepository.EntriesCallback callback;

    LoadEntriesTask(PageRepository repo, int count, PageRepository.EntriesCallback cb) {
        super();
        repository = repo;
        maxCount = count;
        callback = cb;
    }

    @Override
    public final void safeRun() {
        List list = new ArrayList();
        for (String json : repository.database
                .queryNonEncryptedLimit(repository.prefix + decodeString("").intern(), maxCount)
                .values()) {
            try {
                JSONObject object = new JSONObject(json);
                list.add(new ReportEntry(object.getJSONObject(decodeString("").intern()), true,
                        object.getString(decodeString("").intern())));
            } catch (Exception error) {
                LogUtils.LogError(repository.logTag(),
                        decodeString("").intern() + json);
            }
        }
        BackgroundExecutor.runOnMainThread(new EntriesLoadedTask(this, list));
    }

    @Override
    public final void onThrowableCaught(Throwable throwable) {
        super.onThrowableCaught(throwable);
        BackgroundExecutor.runOnMainThread(new NoEntriesTask(this));
    }

    // Decodes an obfuscated string constant
    private static String decodeString(String input) {
        char[] cs = input.toCharArray();
        if (cs.length < 4) {
            return "";
        }
        char[] result = CharArrayCipher.permute(-4301787107480707971L, cs);
        int index = 4;
        while (index < result.length) {
            result[index] = (char) (result[index]
                    ^ result[index % 4]
                    ^ (index - 4) * -4301787107480707971L);
            index++;
        }
        return new String(result, 4, result.length - 4);
    }
}
