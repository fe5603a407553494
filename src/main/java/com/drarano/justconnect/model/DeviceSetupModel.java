/*
 * Runs the network steps of adding a device: login, authenticate and fetchDeviceInfo. Each builds
 * Args from address, credentials and protocol type and hands an ApiClient callback the work. All
 * three raise inProgress in onStart and clear it in onEnd. Results are tri-state, so observers can
 * tell a rejected login (false) from a failed request (null).
 */
package com.drarano.justconnect.model;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.drarano.justconnect.constant.DeviceType;
import com.drarano.justconnect.constant.ProtocolType;
import com.drarano.justconnect.data.DeviceInfo;
import com.drarano.protocol.base.api.ApiException;
import com.drarano.protocol.base.api.Args;
import com.drarano.protocol.camera.bean.CommonInfo;

import d.u.DeviceUtils;

import e.d.m.a.b.ApiClient;
import e.d.m.b.a.a.LoginCallback;
import e.d.m.b.a.a.FetchCallback;
import e.d.m.c.a.c.AuthCallback;

public class DeviceSetupModel extends AndroidViewModel {

    public MutableLiveData<Boolean> loginResult = new MutableLiveData<>();
    public MutableLiveData<Boolean> setupResult = new MutableLiveData<>();
    public MutableLiveData<DeviceInfo> deviceInfo = new MutableLiveData<>();
    public MutableLiveData<Boolean> inProgress = new MutableLiveData<>();

    /**
     * Only login passes the secure flag. The other two calls leave it at the Args default.
     */
    public void login(String userId, String password, String ip, int port, boolean secure, ProtocolType protocolType) {
        Args args = new Args();
        args.setIp(ip);
        args.setPort(port);
        args.setUserId(userId);
        args.setPassword(password);
        args.setSecure(secure);
        args.setProtocolType(protocolType);
        ApiClient.execute(new LoginCallback(args) {
            @Override
            public void onStart() {
                inProgress.postValue(true);
            }
            @Override
            public void onEnd() {
                inProgress.postValue(false);
            }
            @Override
            public void onSuccess(Object result) {
                // The Boolean from the protocol layer is posted as-is, so a true or false from the
                // device reaches observers unchanged.
                Boolean loggedIn = (Boolean) result;
                loginResult.postValue(loggedIn);
            }
            @Override
            public boolean onError(ApiException e) {
                // Only HTTP 401 maps to false and returns true. Other statuses post nothing here
                // and return false.
                if (e.getStatus() == 401) {
                    loginResult.postValue(false);
                    return true;
                }
                return false;
            }
            @Override
            public boolean onFailure(Exception e) {
                // Null marks a failure other than rejected credentials, for example a connection
                // error, as distinct from false.
                loginResult.postValue(null);
                return false;
            }
        });
    }

    /**
     * Mirrors login, but reports into setupResult and sends no secure flag.
     */
    public void authenticate(String username, String password, String ip, int port, ProtocolType protocolType) {
        Args args = new Args();
        args.setIp(ip);
        args.setPort(port);
        args.setUserId(username);
        args.setPassword(password);
        args.setProtocolType(protocolType);
        ApiClient.execute(new AuthCallback(args) {
            @Override
            public void onStart() {
                inProgress.postValue(true);
            }
            @Override
            public void onEnd() {
                inProgress.postValue(false);
            }
            @Override
            public void onSuccess(Object result) {
                Boolean loggedIn = (Boolean) result;
                setupResult.postValue(loggedIn);
            }
            @Override
            public boolean onError(ApiException e) {
                if (e.getStatus() == 401) {
                    setupResult.postValue(false);
                    return true;
                }
                return false;
            }
            @Override
            public boolean onFailure(Exception e) {
                setupResult.postValue(null);
                return false;
            }
        });
    }

    /**
     * deviceType is not sent to the device. It is used only to convert the returned CommonInfo
     * into a DeviceInfo.
     */
    public void fetchDeviceInfo(String ip, int port, DeviceType deviceType,
                                String userId, String password, ProtocolType protocolType) {
        Args args = new Args();
        args.setIp(ip);
        args.setPort(port);
        args.setUserId(userId);
        args.setPassword(password);
        args.setProtocolType(protocolType);
        ApiClient.execute(new FetchCallback(args) {
            @Override
            public void onStart() {
                inProgress.postValue(true);
            }
            @Override
            public void onEnd() {
                inProgress.postValue(false);
            }
            @Override
            public void onSuccess(Object result) {
                CommonInfo commonInfo = (CommonInfo) result;
                // A null CommonInfo and a failure both post null, so observers cannot tell them
                // apart. API errors use the callback's default onError, since it is not overridden
                // here.
                if (commonInfo == null) {
                    DeviceSetupModel.this.deviceInfo.postValue(null);
                } else {
                    DeviceInfo deviceInfo = DeviceUtils.toDeviceInfo(commonInfo, deviceType);
                    DeviceSetupModel.this.deviceInfo.postValue(deviceInfo);
                }
            }
            @Override
            public boolean onFailure(Exception e) {
                DeviceSetupModel.this.deviceInfo.postValue(null);
                return false;
            }
        });
    }

    public DeviceSetupModel(@NonNull Application application) {
        super(application);
    }

}
