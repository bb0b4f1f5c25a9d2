/*
 * One Robolectric test walks the firmware flow from start to end against the shared
 * FirmwareServer. It fetches the matching firmware list, downloads the file and checks its MD5. It
 * then expands the file with FileLZW, parses the image and checks its trailing digest, and finally
 * makes a download fail. Both network calls answer asynchronously, so each goes through await,
 * which clears the shared result field and then polls it while running the main looper.
 */
package com.zenvedex.cloud;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.zenvedex.regomii.jh.model.Firmware;
import com.zenvedex.regomii.jh.model.FirmwareData;
import com.zenvedex.regomii.jh.model.ResponseFirmwareList;
import com.zenvedex.stubs.FirmwareServer;
import com.zenvedex.utils.EncryptUtil;
import com.zenvedex.utils.FileLZW;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirmwareCloudRequestTest {
    /**
     * Set by whichever callback fires: the response text or status for the list request, or the
     * status or negated status for a download. Null means no answer yet.
     */
    private Object result;

    @Test
    public void matchedFirmwareDownloadsAndUnpacksToACheckedImage() throws Exception {
        FirmwareServer server = FirmwareServer.shared();
        // Asks for firmware matching device type 27 with keyword "2"; the test expects exactly one
        // such firmware.
        FirmwareCloudRequest.loadLastMatchFirmwareList(93,
                "[{\"deviceTypeId\":27,\"keyWord\":\"2\"}]", new CloudResponse() {
                    public void onstart() {
                    }

                    public void onFinish() {
                    }

                    public void onSuccess(int statusCode, String result) {
                        FirmwareCloudRequestTest.this.result = result;
                    }

                    public void onFailure(int statusCode, String result, Throwable throwable) {
                        // A failure stores the status code, so the String cast below would then
                        // fail the test with a ClassCastException.
                        FirmwareCloudRequestTest.this.result = statusCode;
                    }
                });
        ResponseFirmwareList list = JSON.parseObject((String) await(), new TypeReference<ResponseFirmwareList>() {
        });
        assertTrue(list.isSuccess());
        assertEquals(1, list.getFirmwarePackage().getFirmwareArray().size());
        Firmware firmware = list.getFirmwarePackage().getFirmwareArray().get(0);
        assertEquals(27, firmware.getDeviceType());
        assertEquals("2.06.bin", firmware.getFirmwareName());

        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File file = new File(dir, firmware.getFileId());
        assertEquals(200, download(firmware.getFileId(), file));
        assertEquals(firmware.getFileMd(), EncryptUtil.getFileMD5(file.getPath()));
        File expanded = new File(dir, "expandfirmware.out");
        assertTrue(new FileLZW().expand(file.getPath(), expanded.getPath()));
        byte[] image = Files.readAllBytes(expanded.toPath());
        FirmwareData data = new FirmwareData();
        assertTrue(data.parseFirmware(image));
        // The image is 256 bytes, then 520 bytes per pack, then 32 bytes at the end; e.g. 100
        // packs give 256 + 52000 + 32 = 52288 bytes.
        assertEquals(256 + 520 * data.getPackCount() + 32, image.length);
        // The last 32 bytes must be the MD5 string of everything before them, read as ASCII text.
        assertEquals(EncryptUtil.getDataMD5(Arrays.copyOf(image, image.length - 32)),
                new String(image, image.length - 32, 32, StandardCharsets.US_ASCII));

        // The next download fails; onFailure negates status 500 to -500, which keeps it apart from
        // a success code.
        server.failNextDownload();
        assertEquals(-500, download(firmware.getFileId(), file));
    }

    private Object download(String fileId, File file) throws InterruptedException {
        FirmwareCloudRequest.downloadFirmware(fileId, file, new CloudDownloadResponse() {
            public void onstart() {
            }

            public void onFinish() {
            }

            public void onSuccess(int statusCode, File file) {
                result = statusCode;
            }

            public void onFailure(int statusCode, Throwable throwable) {
                result = -statusCode;
            }

            public void onProgress(long totalSize, long bytesWritten) {
            }
        });
        return await();
    }

    /**
     * Up to 500 rounds of 20 ms, about 10 s in all. Each round runs the work posted to the main
     * looper so callbacks delivered there can fire. Returns null if nothing answered in time.
     */
    private Object await() throws InterruptedException {
        result = null;
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return result;
    }
}
