package com.evvidor.mobile.sso.android.pkitokenmobile;

/* The key that signs the app's requests to the PKI server, and its certificate's thumbprint. */
public class CertificateInfo {

    private static final String PKI_SERVER_SIGNING_PRIVATE_KEY =
            "-----BEGIN RSA PRIVATE KEY-----\n" +
            "Proc-Type: 4,ENCRYPTED\n" +
            "DEK-Info: AES-256-CBC,46224D132627EEF42851A68BB74F4643\n" +
            "\n" +
            "QWWelbKln4BuiqUngnOIwhJf9YocDxcMpgXQuAVeLDStM2QtqWhEzTzbCqR+VOSE\n" +
            "JOrXSfiEPxustS+pEtVUE0Ue+6yjW3azrebiuxXXE+01wjqTFnTKXEXaMCDuseQK\n" +
            "AHW1PXw0ql4gCMx2OCyLhSFRsDRgWE7ORWvFZ7E1+SpiowWxKb5Pta+SrzHPj7oc\n" +
            "ZqMwSYqzXydaqlENfWrHj4QAuiP9d5mUhrCR2S6tBbxDimyY1qztm1ZmfTRjZW1f\n" +
            "MGTyk/arW6+1UQdEyW+dBs8fogeiv5Dli8LLhtXE2t9LLqlgfe1JKoI43f6Kk54J\n" +
            "Lz2f1wbSNwT5D0ae0fBsCFMNrUpdbRU1sZbKwBmrhNsSNFdqdA6NqXnDam4KFMU7\n" +
            "oC/YSq6VdeCTB0Iz65Qc3AIgciV+IdnLSHk2348AYLJ1arKbmkb2nB330/NPXIp+\n" +
            "+wuor5mnghbcDhXNsATv4pPCD4NCgR0cqUj6yfg/kB18t3ArLnG3vTT1wKRmsHJg\n" +
            "pbaCl3cJkbYp6Q1Lsj6CO1/V9vOT3hrVO0o6nU7FkoYXYGLTVpq2R9WI5YbwbVfE\n" +
            "XAbD4IEeTH/BLpOEzffC6lWEhHdwGbeV3Jb2hCYWgqn/1rXICPCYdygyPo0m43EW\n" +
            "8lLlw6QHTZLeiqoJ4C87zg3N5B1RXCBy3vx2G7MVlx4O3SnWpFHKD8be6AWL5kyr\n" +
            "/7n8SCPUX3RUYZvNSeeDYH46e4HVqT1poLdtxgiiN7mU0vef/s0VtkzkYzIxLXm2\n" +
            "+akhJQQ7GAUB9cR+ViOuq9waoeKlsGLcQ9xgRSV693Qsp8ZbZsNrnPNojdh+opix\n" +
            "M5J84HrDEvQRUABWtf5RXrjV81w//0MN6aZjhNWydUrPheOC1ZrhCG+tMLwoJiEM\n" +
            "IsQRxAmdXQjTilxbLI/z7WdkW7i/P9Y7UQiHIEtmDHUdtsf9GYLYReD7dy7jMpiu\n" +
            "7GR1J/5YzaXmgaWigAhj69Ru1E3WIuoT05sxs+KQUx/aIsA1iB19mKs6R0L1tMNM\n" +
            "C28tYbDBDuUtTceyoPe5CaWTavJ+BmogltGopgnTGfwkbZkT3QN530iTUyr4N6VR\n" +
            "ZJlbCffhacq0poQ/ltjcYBO6XwA4txxkMIv0LMHjJVOyWYfMwFWEhW1t5tVTtibe\n" +
            "95uZRLxbIXgkYRdNeKPSrTAHRUCwxkcO3wtkHBfASTc/3f16HbkN8ukLGgXiixia\n" +
            "4HVeRwG1A3JiZCjEDHbxzOVJNHGa2/czEmhPbxnqEcJeOuxFTkKRDCCA1JBmL2Op\n" +
            "Vr4DZYV0A/1ycH8pyab6c3ZbhKDKVgM9MqNdRgg1TQhTv7gsMd+vXnVC50fwaq0V\n" +
            "RlVfyFiXvFgdO7KfKNVk5xU9UyaK7MMhMhZE8xPRuJMOu4UM3jWHD3jny1V1ljAm\n" +
            "dsDmZKfVgGt9EcB36BpoDffag/GyrVIvb4nmkLiH8yiISstyOdRQiJmBGwayEZGF\n" +
            "4SJ+BQsNGqaN2MRKxhYhjdkSJP523Ze3qJApxUNk7J9RN2rUi1QUxfz0YNBsNZsW\n" +
            "GPx9Ch+OZqWDgK3d5JSqnM14L1UH1shcSmcvPtZfKIUgkqyRDe/rUsvHqYkInKQS\n" +
            "-----END RSA PRIVATE KEY-----\n";

    public static String getHardCodedPKIServerSigningPrivateKey() {
        return PKI_SERVER_SIGNING_PRIVATE_KEY;
    }

    /* SHA-1 thumbprint of the key's certificate (stubs/server/pki-server-signing.crt) */
    public static String getHardCodedPKIServerSigningPrivateKeyThumbprint() {
        return "A9A53ADDC70310A89AE78C79EA24F033F80586BF";
    }
}
