/*
 * Builds a statistics record that Gson serializes under the JSON names given by its SerializedName
 * annotations. The constructor fills the identifying fields at once: the viewed item and its
 * owner, each typed by StatsManager.StatsType, the event, user and groups read from
 * ApplicationData, and the device id and app version taken from the Context through Utility.
 * Device, model and timestamp come from field initializers, which run before the constructor body,
 * so each object records when and on which hardware it was created. The setters let any field be
 * overwritten afterwards.
 */
package com.raltalix.quavovel.domain.models;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.ui.components.StatsManager;

import java.util.Date;

public class Statistica {

    @SerializedName("IdEvento")
    private long idEvento;

    @SerializedName("IdUser")
    private long idUser;

    @SerializedName("IdUserGroup")
    private String idUserGroup;

    @SerializedName("IdCurrentType")
    private long idCurrentType;

    @SerializedName("IdCurrent")
    private long idCurrent;

    @SerializedName("Uuid")
    private String uuid;

    @SerializedName("SistemaOperativo")
    private String so;

    @SerializedName("VersioneSo")
    private String soVersion;

    @SerializedName("VersioneApp")
    private String appVersion;

    /**
     * Set when the object is created, not when it is sent; call setDateTime to record a different
     * moment.
     */
    @SerializedName("DateTime")
    private Date dateTime = new Date();

    @SerializedName("Device")
    private String device = "Android";


    /**
     * Read once from Build.MODEL at construction.
     */
    @SerializedName("DeviceModel")
    private String model = Build.MODEL;


    @SerializedName("IdOwner")
    private  long idOwner;

    @SerializedName("IdOwnerType")
    private long idOwnerType;

    /**
     * Both types are stored by ordinal, so reordering or inserting constants in
     * StatsManager.StatsType changes the numbers sent for existing types; for example the third
     * constant is sent as 2.
     */
    public Statistica(Context ctx, long id, StatsManager.StatsType cType, long idOwner, StatsManager.StatsType ownerType){
        this.idCurrent = id;
        this.idCurrentType = cType.ordinal();
        // Event, user and groups are copied when the record is built, so a later change in
        // ApplicationData does not reach an existing record.
        this.idEvento = ApplicationData.ID_EVENTO();
        this.idUser = ApplicationData.ID_USER();
        this.idUserGroup = ApplicationData.GROUPS();
        this.so = "Android";
        this.soVersion = Build.VERSION.RELEASE;
        this.uuid = Utility.getDeviceId(ctx);
        this.appVersion = Utility.getAppVersion (ctx);
        this.idOwner = idOwner;
        this.idOwnerType = ownerType.ordinal();
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public long getIdCurrent() {
        return idCurrent;
    }

    public void setIdCurrent(long idCurrent) {
        this.idCurrent = idCurrent;
    }

    public long getIdCurrentType() {
        return idCurrentType;
    }

    public void setIdCurrentType(long idCurrentType) {
        this.idCurrentType = idCurrentType;
    }

    public long getIdEvento() {
        return idEvento;
    }

    public void setIdEvento(long idEvento) {
        this.idEvento = idEvento;
    }

    public long getIdOwner() {
        return idOwner;
    }

    public void setIdOwner(long idOwner) {
        this.idOwner = idOwner;
    }

    public long getIdOwnerType() {
        return idOwnerType;
    }

    public void setIdOwnerType(long idOwnerType) {
        this.idOwnerType = idOwnerType;
    }

    public long getIdUser() {
        return idUser;
    }

    public void setIdUser(long idUser) {
        this.idUser = idUser;
    }

    public String getIdUserGroup() {
        return idUserGroup;
    }

    public void setIdUserGroup(String idUserGroup) {
        this.idUserGroup = idUserGroup;
    }

    public String getSo() {
        return so;
    }

    public void setSo(String so) {
        this.so = so;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSoVersion() {
        return soVersion;
    }

    public void setSoVersion(String soVersion) {
        this.soVersion = soVersion;
    }
}
