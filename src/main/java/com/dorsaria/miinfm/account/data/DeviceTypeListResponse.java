/*
 * Two-level catalogue of device kinds: getData().getList() gives one TypeDataBean per kind, with
 * its label, numeric id and the models of that kind, and each model is a Type with a name and an
 * icon URL. Only Type is Serializable, so only it can go into a Bundle as is; the outer beans
 * cannot.
 */
package com.dorsaria.miinfm.account.data;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of app/deviceList: the device types, each with the devices of that type.
 */
public class DeviceTypeListResponse extends BaseResponse {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<TypeDataBean> list;

        public List<TypeDataBean> getList() {
            return list;
        }

        public static class TypeDataBean {

            private String type;
            private int typeId;
            /**
             * Null when the answer omits it, so check for null before iterating.
             */
            private List<Type> devices;

            public String getType() {
                return type;
            }

            public int getTypeId() {
                return typeId;
            }

            public List<Type> getDevices() {
                return devices;
            }

            /**
             * Serializable: ChooseDeviceTypeFragment puts these into its arguments Bundle.
             */
            public static class Type implements Serializable {

                private String name;
                // 图标 URL
                private String image;

                public String getName() {
                    return name;
                }

                public String getImage() {
                    return image;
                }
            }
        }
    }
}
