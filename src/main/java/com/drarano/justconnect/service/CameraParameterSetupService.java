/*
 * Picks and applies a video codec and resolution for one camera in the background. The DeviceInfo
 * in the "data" extra is matched against the loaded device configs. The matching parameters give a
 * feature set and a hardware-version profile, and these fill the connection Args.
 * StreamInfoFetcher then reports the camera's codecs and resolutions, one of each is chosen, and
 * CodecSetupTask sends them with the profile's pid and fps. Any exception along the way is logged
 * and ends the run.
 */
package com.drarano.justconnect.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Pair;

import com.drarano.justconnect.config.DeviceConfigs;
import com.drarano.justconnect.config.Features;
import com.drarano.justconnect.config.HardwareVersion;
import com.drarano.justconnect.data.DeviceInfo;
import com.drarano.protocol.base.api.Args;
import com.drarano.protocol.camera.bean.StreamInfo;

import common.util.DeviceUtils;

import core.base.protocol.camera.api.request.CodecSetupTask;
import core.base.protocol.camera.api.request.StreamInfoFetcher;
import core.support.log.AppLog;

import j.a.a.b.b;

import java.util.Set;

public class CameraParameterSetupService extends IntentService {

    public CameraParameterSetupService() {
        // IntentService uses this name for its worker thread, and each intent is handled there,
        // one at a time.
        super(CameraParameterSetupService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            // 获取设备信息并检查是否支持功能
            DeviceInfo device = (DeviceInfo) intent.getSerializableExtra("data");
            DeviceConfigs configs = DeviceUtils.loadDeviceConfigs(getApplicationContext());
            DeviceConfigs.Parameters parameters = DeviceUtils.getDeviceParameters(configs,
                    device.getDeviceType(), device.getModel());
            // Models missing from the configs are left unchanged, because no connection is
            // attempted.
            if (parameters == null)
                return;

            // 获取相机能力集和配置参数
            Set<Integer> features = DeviceUtils.getSupportedFeatures(parameters,
                    device.getHardwareVersion(), device.getFirmwareVersion());
            HardwareVersion hardwareVersion = DeviceUtils.getHardwareVersionConfig(parameters, device.getHardwareVersion());

            // 从相机获取视频编解码功能及最佳分辨率
            String bestCodec = null;
            String bestResolution = null;
            Args args = new Args();
            args.setIp(device.getIp());
            args.setPort(device.getPort());
            args.setUserId(device.getUserId());
            args.setPassword(device.getPassword());
            // ONVIF mode follows the D_AUTH feature flag. The profile's pid must be numeric, or
            // parseInt throws and the outer catch logs it.
            args.setIsOnvif(features.contains(Features.D_AUTH.getValue()));
            args.setProtocolType(DeviceUtils.getProtocolType(features));
            args.setProfileId(Integer.parseInt(hardwareVersion.getProfile().getPid()));
            args.setCodec(hardwareVersion.getProfile().getCodec());
            StreamInfo streamInfo = (StreamInfo) new StreamInfoFetcher(args).fetch();
            String codec = hardwareVersion.getProfile().getCodec();
            String pid = hardwareVersion.getProfile().getPid();
            int fps = hardwareVersion.getProfile().getFps();
            if (streamInfo != null) {
                for (String c : streamInfo.getVideos()) {
                    // The first advertised codec for which b.a holds against the profile codec is
                    // kept, so the camera's list order decides which one wins.
                    if (b.a(c, codec)) {
                        bestCodec = c;
                        break;
                    }
                }
                int maxSdScore = 0;
                int minHdScore = Integer.MAX_VALUE;
                String sdResolution = null;
                String hdResolution = null;
                for (String r : streamInfo.getResolutions()) {
                    Pair<Integer, Integer> reso = parseResolution(r);
                    if (reso == null)
                        continue;
                    // Width plus height ranks the sizes, so 640x480 scores 1120 and beats 320x240
                    // at 560. Anything wider than 640 or taller than 480 counts as HD.
                    int score = reso.first  + reso.second;
                    if (640 >= reso.first && 480 >= reso.second) { // SD分辨率
                        if (score > maxSdScore) {
                            maxSdScore = score;
                            sdResolution = r;
                        }
                    } else { // HD分辨率
                        if (score < minHdScore) {
                            minHdScore = score;
                            hdResolution = r;
                        }
                    }
                }
                // 优先使用最大的SD分辨率，否则使用最小的HD分辨率
                bestResolution = sdResolution != null ? sdResolution : hdResolution;
            }

            // 设备具有 API_93X 功能时停止
            if (features.contains(Features.API_93X.getValue()))
                return;

            // 如果异常，停止
            if (bestCodec == null || bestResolution == null) {
                AppLog.logInfo("Does not setup video codec & resolution, pid: " + pid);
                return;
            }

            // 设置视频编码格式和分辨率
            new CodecSetupTask(args, pid, bestCodec, bestResolution, fps).run();
        } catch (Exception e) {
            AppLog.logError(e, e.getMessage());
        }
    }

    /**
     * The text is trimmed and split on a lowercase x, so " 1280x720 " gives (1280, 720).
     * "1280X720" splits into one part and returns null. Non-numeric parts or a null input are
     * logged and also return null.
     */
    public static Pair<Integer, Integer> parseResolution(String resolution) {
        try {
            String[] res = resolution.trim().split("x");
            return res.length == 2 ? new Pair<>(Integer.parseInt(res[0]), Integer.parseInt(res[1])) : null;
        } catch (Exception e) {
            AppLog.logError(e, e.getMessage());
        }
        return null;
    }

}
