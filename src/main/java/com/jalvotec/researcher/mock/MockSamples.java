/*
 * Holds six fixed text values, in two families of three variants each: WR and SAMPLE, each with a
 * plain form, a _DARK form and a _GRADIENT form. The class has no methods and no mutable state.
 * Each value is a sequence of lines built by concatenating literals, and every line, including the
 * last, ends with "\n". Every full line is 76 characters, so a value's length follows from its
 * line count and the length of its last line. Java Strings are immutable, so code holding these
 * shared values cannot change them.
 */
package com.jalvotec.researcher.mock;

/**
 * Has only public static final fields and no declared constructor, so Java supplies a default
 * public one. Any instance carries no state of its own, and the fields are read through the class
 * name. The values are set during class initialization, the first time one of the fields is used.
 * For most of them the language makes the value a compile-time constant, as noted on each field.
 */
public class MockSamples {
    /**
     * Spans 32 lines: 31 of 76 characters and a last one of 44. So length() is 31 * 77 + 44 + 1 =
     * 2432 including the newlines, or 2400 without them. The "\n" pieces are part of the value, so
     * trimming or joining the lines changes what every reader of the field sees. The initializer
     * uses only literals and +, which makes the field a constant variable. Classes built against
     * it hold its value from their own build, so an edit here reaches them only once they are
     * rebuilt.
     */
    public static final String WR = "AAAAALeBf6It3NFeiX6+dqw4GJb1NFf29uNuB2IQRIm228+i3pvxG3hPOCBMQ6OKctbLdEEJabPH" + "\n" +
            "KAqPm2h/mUnqcMI0XsFgb84OQ0WS2pyHKP3RaSe3+NqYJEqNE7FpvLajAteZKpPkxKxmp6G1ovSj" + "\n" +
            "VXnhk9uALT2l/wQuRFOsUx9W8lGMn8iSCXp/3+MX12mHXx5gH/odNAw0UzX269K7+61Urv7iq8em" + "\n" +
            "D/4W2+nB5BM38SMCZ47QH1tqrKkenJ0FIu/kzq+5sFGmrPRc6jsPUgGO+Of2wSb3gpt7IZ6pqcOs" + "\n" +
            "581pfY3elttCc7OXQ3VhGqjs0ahNSZEwJFLaVlco52ItkGQEo3pwMXYxGLvtbnVepFBWzWRf0g1M" + "\n" +
            "lhdfMbUGFls9cxWYnCYiOdvdAye16dX+Ni2K8bvNhEDLEyBrFEqTcwuH2j15DTlXUoriTWNn0Nbj" + "\n" +
            "46l/dUi6XXJZtRWYid4qXyxolfSRpHypg298CawDrfoF6y+kLTk5E4AlMLBv3659vRLdNXuF/6jc" + "\n" +
            "/pG3Zd9pLXOUsrGfnpZjrkynOFzYqhpCVSzjbpgUQIl6NZpvz626BfQk7x/KNR77mq/j2fkU3LWd" + "\n" +
            "bT8U/8NKK9hlKBDcEji0gmLkts57wTCP8tacuX+TXHTiAuLpC9lbKnK0KnKJTcjFPxhnmhxWvXu6" + "\n" +
            "6qSoSKK0q6yIJQeoHOo1cb/lYdxJOfFZzeqRuCiewJc03WTZnTcjIDdo2SCiOGbdbEK0jw4jsw5D" + "\n" +
            "lG4WdpBXMl71LSS+k7GHsN5ZhtGAgfuwv570SlLm3M6IovX6wDZHQXWu5q+mXpWpL2K1rfzpBPva" + "\n" +
            "L0IwWZz8AvoFEoRz5OiAFb/nvE0JHa2TdksyAfUmvWIK63HYd4+VRoAEQeO4DP8xosJPBXEMcDe+" + "\n" +
            "/8/2LsNw7hMcgASBxDlETlo0y1QD/Fzy1TRZdCO0Ox4filIc2IDWw34Cnd/2eMYvI3oaQfZdK5St" + "\n" +
            "aDnHKaixdMqjlZD3t9B/CX0c1342VNoZTR+WNrHeBw5FUswj8KuUDRluXmdys/6A0Wn0VtVpTj57" + "\n" +
            "QeHGeieSeDYDvVO9q+ozgzgILe5d3f/+ws9ew6lM6fzW6aNUOqzlPZwcP41SBn7foyNnQpCrMJAD" + "\n" +
            "ft22Txz+eNaDq+SJrgKMcZ8F9BbFR1EZ+vGH1/d277fVYnZ/Lu5WABuRT/LNI+Y4ZWSc2BGBPx66" + "\n" +
            "nGkRx4T+VG4Tb1emtx3y9tPo0YNI/ddUFKSdaFvdefy3BwBogbaxdRVi6jDZRC4QIc02k3tfEE0s" + "\n" +
            "tIUjxpaVQOUU5/cRwuYx8hOb7Yi3oxnCBq700IaHu0RxX0aJmuHTIPeeGPIJy3eE7v89uDw344MZ" + "\n" +
            "l/bQ9YwXQ0HHTYWRkUbBwuUWkg3//r4S1PkOC4+Zk00PZqxHEBiyk0a+yIs01RoQt0maUtLU/KpI" + "\n" +
            "I3ykYhoyRzUhzp5NEawAvsMRcWXG9r2zEgqiFP8DRJC/C64CINxYobznCTaalm5WqXKYv6GLu87P" + "\n" +
            "KMyqGnQOX5bZt5nVmbLdQM/WbD5ez4WnU76XvMz8lsiXqAXc8XeUa6bto+ANpjophIGtQmEPfX6r" + "\n" +
            "Uy3x53Qd6aRK2nYw1ntXcwDSra24AFEj7Pb1yJ6qffel3eJvaAq2P0tlIx9/2tZCI8eRqaI2W10Z" + "\n" +
            "IM5F9QFNJ3mXQBgJ/iDw4y2NYi3eMZ8encClcFkDy5c+ZUiyPPUI66UeVvYWaWLP4quRfNnwjYja" + "\n" +
            "wxJrNCN9MRICle3tpTxLhnC6VTmnWFAtm9u0bAXy9T/6LEjp39srueo3JLF4k8OioXP17vzThi1A" + "\n" +
            "jS75E0hEKKjjpdjAKGdFzGWNVT7pzJfFS07mzcWuhRflYvZb9KzzhJHI424qT60KFeMWPu83WNds" + "\n" +
            "xc7CtvLN6YWGkiBB5cvRuft1xEX9pR1pG28QV8xOEzRaG1zMHsWWLLat8FiiK4CBVFEL623FiVhw" + "\n" +
            "HPueYQtkvNQsPWFU9Ucq0MlaESR5mO5DEuzN/uIp4siEQPKRTdEh0mmvigBg4vUCbibRwFatpdM7" + "\n" +
            "ASQz9auJU6mECYw6JTbMfpaHEIepwAZfP8UHqCNFH0gpZRMkcW9qCaCz196yCkYOXvPSWZvTBkqS" + "\n" +
            "eq29x3Mn0ylY7hH0CdGr6oHowAsxvB9JP2+KiAFXWN2NBXz/MAUH1G8p18lgUJt6KwDX0ny7z2ys" + "\n" +
            "g4BLRroNq2uuhgQV9hyyVCzeMVw4tQ4d4tUex8q7cc2rdhrqyl7v6J8U4goc6kyjvIY13PD9CYqK" + "\n" +
            "krdWpTkszW5R8q7J9wAJ6Gx3yd84QY6V0EQp935FrS89qDs8B/CZEfkWdF1r+D3nCieZ+bgflMCz" + "\n" +
            "5vtfkED5s+sdk+o4rYId4kfMJt6axrz7+Ib6EprMTmo9" + "\n";

    /**
     * Has the same layout and length as WR: 32 lines and 2432 characters. The .replace call binds
     * tighter than +, so it acts only on the seventh line's literal, turning "MlydydX4" into
     * "Mlydydq4" before the concatenation. Both substrings are eight characters, so the total
     * length is unchanged. Because of the method call, this field is not a compile-time constant.
     * It is computed at class initialization, cannot serve as a switch case label or annotation
     * value, and other classes read it at run time rather than embedding it.
     */
    public static final String WR_DARK = "AAAAAJJYsOQo0gre0Az5k/+AJ5rTtVfAXl8t4M9SQS65ewrHkZyeFXB9dC3XtpRIPhwvawCNLcKJ" + "\n" +
            "3xev87Fg1jKhXA6T4oBxn30dA66KpA9/kFxnZYC+vwtUuaH9Hhf7OtUbPL/77UYPIOthABzLKMUD" + "\n" +
            "sWDZjQgoVdsoOAa2JsZfZxi828JQIwZpejNWvro3hzAfFn3zvVjQw0o93T5OZH0HAuYmCk9t4e7Y" + "\n" +
            "ibDrWLgizCCHBHdJT/VorrXHVpysR8j3tKCc9g13CVnLGqcNqci4wkz658s4MyfOH+RoheBVy2vc" + "\n" +
            "PRd6Gcus/iznDNe7+wb3Zt7geWISGmN5mUucvGmOYICFp/WB4Dw48nzkYsOIBMKBlnZPx1DhpyOS" + "\n" +
            "VuC88GTdSdiRIDdAxQzaTrfof0M0PXhfA4/CBxYTUDbEX1yvU6FKCzF3vOpvXX+S+d9NtZg+QgVp" + "\n" +
            "MlydydX4/4YZilhnJWjEyCU/N3ituh74ZewNN719rtzTofySMCORjgJ+G/jJR0sfCP/2aV49sBTe".replace("MlydydX4", "Mlydydq4") + "\n" +
            "AU5FROGNNAf5tHOPobS8i5hmm6cLXf6T0SYNAaerJPNTREqUfN8b1abxf3GSArZrTWsk6yY/HDcW" + "\n" +
            "Y+qaojq7Xj6Oclk1x3U66FESoUcUWNWFB4qwRWy4gNSYpPFMp5NIyrXoJKIYyYYMOO7nwQBNfw9J" + "\n" +
            "u9P5OwKLcVQSrOJUBgm26Twv3skM9XRBgglrhRCincmuJLj2zFwF1XEogUMK2llA6jWH65QjAEw9" + "\n" +
            "RKqvVoBcv8foxMj6DRl8VTbWsHz5MfSxTBqPLy48T3/9nqe9RVj7J1YXoJW0had4/frz3KxaFdfx" + "\n" +
            "aRsioobe6T53b3M6wgjnqdmOsS5msis1Zroe1QR7J1GIjK3RMco0zXOKtGXXlBQre8BjJaiTwtvI" + "\n" +
            "TZbgI8wfIULgT1Rt96KwGN3uPyZTAN7pQMmc/ax+SsjBbD4NndRIIDEchnbNgdcLtpKSlDxa6B/E" + "\n" +
            "17zPWd1keemeh7vcgAqXC3MyyfNVO8SBNu5cnRBSy9z+KscENXI41VF5Wh9z2P8PnqF78IyQfcwC" + "\n" +
            "VEcbVFaf5BJ1wYALvA8euU0xtykXeZBoTziX8ax6IKsKb+CppDs9DoMYkEbWgs0dArUaHmc5oKAd" + "\n" +
            "+Ru9zqMvItiOFSCrqTWK4kEr/mMJeFq1sHZiLRZKwk+uzZVEUpuhctrtIyY+NQXQ+HRalyj4qjCR" + "\n" +
            "WwGH/ZTkDMvjAM70SYG4G2aF6k7hHt7kMuZcA/QHf5z50mD498tSZ5teuULh0ZGPQxtfRWRU4VKp" + "\n" +
            "gusfmfzw89H25c5uNjSKs6ZrwRjL5z81YhgSD5YsxGSOChCufZ+HDb8G5F64TOLPzCI9FlZJywV9" + "\n" +
            "C5EAGRPbakHXfCL1fmd6XHPg7hvnAcByvo2EZOdXoY0wpvhB+CDLftyb/pnoazZEaSEF+VBCCW7j" + "\n" +
            "ZS49FgZVaxlpGjdI2CQMhUEz59D4lY3a/YVs/zeEFmf6ZTfvK+e0x63SS0HWkM6ILLlDyoYTIo+j" + "\n" +
            "rZwvnuTzAVjPRDbuktHe2DrNm5cMKpAQ6c2j2ixkf/eu023O3fR2pUpSEwKmUmgEeJZEp1q0BOmJ" + "\n" +
            "W1NQWRiIolK6XVcv6bQwCfh1Kd0oyi7b8QOS6fB7ZE9zyR/6tS1Q2H3/pLchdKL9BlBgGDsMlrLK" + "\n" +
            "1uJkk4Wp/aIoubwMZWvEWMd7zwKERHG5+t6+mFG2VR11bPHbZwKtp/onLn2nikppYcypYbWxZrG5" + "\n" +
            "rgrZV0a+RuLG3pneVi4Sr8AlrlatzN0URYtjd890NgO8Fc/ys7PN5D/yW2bhFq5GbS6mkFAyov6G" + "\n" +
            "FlWidSaKWPjz+bSsyRfhAAqeO1/2NpTvsvIgan0VcyXRz4xp7G/CkwnypeOrqv2U+Cl8lGaK/rL2" + "\n" +
            "FrvYWruS0ae3nNcUyrLi+34+LONmlquX71rbOVYJbr6VWUBuMORFQsaI/JsQT8GMy20plUUh8Ht7" + "\n" +
            "DFBlI/A2cGkg+brodWnT3cA4EvGXzAsRzuEaQlnI++ox8OoUNDkYVNosO9NwoxCBNLIDKy+4Jdrc" + "\n" +
            "97zcgY7Am+XB6N2MA6CjnBYGlPdPHHVmDm5yZHseH2/f19TbPt8qYssQ1iXqbns+vZYCN4W/0Ce0" + "\n" +
            "vZVlpAtifV/chBO4cIT0tWWC/dqk73qNUPFIs8qUgMlMyvKcExAS5wmEuvfeLTCMSW2iCZOaKfvL" + "\n" +
            "+qr4AeTUAbMTYG9Z+yKIOTDmU6anfxaUpS7LFzQ9dncIvte4quyEOTy69Kd/UBgBF9kFSy0OYkDA" + "\n" +
            "k6hE5LrV3SfYZRTfYL+QaxrEJHlgsj4krrAHBSjkG7ldFNIlYXExCCF371jQkU55nXuA0KwCWZlb" + "\n" +
            "FEIUqzqAHS13zJFLqQri02FtysssMKAwOp029lMtmH94" + "\n";

    /**
     * Shorter than the other two WR variants. It has 25 lines: 24 of 76 characters and a last one
     * of 64, so length() is 24 * 77 + 64 + 1 = 1913, or 1888 without newlines. Any reader that
     * expects the 2432-character size of WR or WR_DARK must not assume it here. It is built only
     * from literals, so it is a constant variable, and classes using it take a new value only when
     * rebuilt.
     */
    public static final String WR_GRADIENT = "bgAAACvduMw4nRdbavaltjWfpm2CgDE4PvFkdfNcyClWYi9DMAN1WqBdEaSJrslygo94CSxXNM7f" + "\n" +
            "fz70UeHrQLUyKbojcOmpakV1D5WKQSArxKQDGwMm5jJa1umYwjPT5MVxCl+39tfWxvF4+fTHEa6Y" + "\n" +
            "mMMA6SJUq92vgnycFnAf985NyyVaxOgQPuwsOABIfYpu7K+3LxCMFtF2bs6qwebJ7Sh/T9x4WK9I" + "\n" +
            "VUeD7EbE0xQ0L58qYCg+j/ETIyn5MH64WOH+1GtQLBAVp430Ilo5dbeSyo1Nf+PC62FRGU1XPXAZ" + "\n" +
            "rnJG1SlQvXM5iniypl4xNZs93foDEWVCH47DwKso+3+ZyLSXaEuJ0rGfjCjcDtY0pnSEuEo5ZAt8" + "\n" +
            "yNjsqMpuyw5s8f8f107+jzk2ELcFTbUQ6VFc+splXktDwgnGQFvD5QERokCkaMRRgS7UIBL4MPxA" + "\n" +
            "EVHdV5L5zZfXwuap2oGnI5t5scv0+amTgPWmZqZIydjguXaEAMVZYXAIbrDJbpascfroA5QJjNQS" + "\n" +
            "6ocbeNpYzCFxixN/HWT0oXDsnZAFP/hsLjPRbnm57em0C/WljltkD/VB05AjuNWmh8sgsTWmzixS" + "\n" +
            "NQbGxdUov3cC+MCiSkWDcMRlrFBR300ZeyEVFQsobyhZq7voX/jDjoTZ1qpSl82kJ+YQ/EnLFxcw" + "\n" +
            "YQaymf6cC4ryT9h6vm9g6A8rV8mhJLNsx9v8CEsLAose9/u2t7ri851upAmxhuo/c+6rLztdaQ3w" + "\n" +
            "EB+4LTkZVEmOVEBQ8vJdTrqvMWdL2bmAzeXKWXg3tC9sxXff1DBMyZseWRS961S2UsaXZNO2dRSG" + "\n" +
            "KzCngnFrmreptI1rDC2ZtYBwkeuLYIpXVnnGS4cIGu5oibdxvRk9r852W7G7yz1DoWqdJcLF/g/y" + "\n" +
            "VHC+pMyG4aefcrT0GLLXRVsDk1QJrdWN8ytEr2lvghgVWEP0HjgXn4jgag88/o8Li2nUOts99UxN" + "\n" +
            "B81HrQQcgPxB6aqpka2XsRhUGl7r5Tw0HKmKnix2sJ2CfepgVV1x8S9fe4Pv6LeKxCj1lk2WMH1d" + "\n" +
            "3DIXBAzc2BT/7IoxSoXO13SPtREemgGl571pBaxbIB7ikY5iPyMQ0Bi89up1GSR8kdX8XRcZhQ3A" + "\n" +
            "pKjP+K4sG4pfmWgsqNu/IgvjIqg7HR8wE1aWXISfkln2w17js2MjDQSs5e+URFN1+huo6kXsYgw5" + "\n" +
            "opbZlrf9dab6Q0/+XOJyFoKIAra/iemiw9pW0ZHoPT0oUqugJRYX4xZwOLGuGg8sWk4r6VBoIpvr" + "\n" +
            "FSYRbo9JzzV8Ybf+r0Zq9V77k4Wq/tEx46xfuSCunOIiN0yzSPyBoXKiY0iXz+6y7oYGnisSrp+o" + "\n" +
            "v9PP0fbPHycy0bVppQM0H/bU6+kXR1BRXITYo44l47GFAB8tJa85pA8ToG+6JmXVPUURC7Z35L0e" + "\n" +
            "lzuxNeK4BMXmy64v137hpJoR2nS7v3GRLOnAiny7NxLjMpTEX3KE3M/P8YyMcEGVDJpXb0VF3AKc" + "\n" +
            "ffxnZqrNW0UfKz82CRZFeXcclLqnpG/Uwvw6IrRqKCGlGCjwGOHAH6MwIujproCwaG+d5BK3Eom4" + "\n" +
            "P7dUptFIZM0ULGAwhq6LgFCw6lPCLXMQvFwnNearz1Jv8dj18VH9FZDE1cEixd2HCvICpznoEXLY" + "\n" +
            "tC2c9rK3Q0QSXN6dFzu3yE5Srbk8Km4AZSubjY7ajD1D7cfXKlKOCCWxH7ryXY3962MiupEX/IzI" + "\n" +
            "QkIDYLwuWdwwK/73DUgsyJtIvrjaZp6X9xUpsPyZhfkTXXPkFy1zOHdtwlvisQfJ+X8Zji2QPqcr" + "\n" +
            "14vy5Geye62TcLNZxzVmRg1+GhwLp+I/MEZgOOnyInr+iKO/PIvLpeL8P1/3bFuO" + "\n";

    /**
     * Has the same shape as WR: 32 lines, 31 of 76 characters and a last of 44. That makes
     * length() 2432 with newlines and 2400 without. Each source line holds one literal joined with
     * "\n", because an ordinary Java string literal cannot span lines. Keeping that pattern keeps
     * the line width uniform when a line is edited. Only literals and + appear, so the field is a
     * compile-time constant like WR.
     */
    public static final String SAMPLE = "AAAAANjg6mefxwLZ+zc8MLQ7qM32tNBLaEXyyhh4P/xJqZCqASQ6a/roOeXiQFmF8Lkwi+I1ymKY" + "\n" +
            "Xbz9p5PESysRGERvTRdpjIdIZqvGPEAomhi1m1fnsS4s2ox8BspJm9eUk7b784tzSToXlGwTTtsE" + "\n" +
            "SyQ5eGOPVPAL/V6IUce6IlPR3o2NzQmle/nWN9Jj5N4uay2hLehE/dregtwrWyuHw+9Jy3BDyrf1" + "\n" +
            "IlfTHkdZwJ7NU/JYttTVE6Su+jzEi9Ic4aYdtPiMOAR90COzTmrNl/IxkUKcgN9+8Z/sxFXZjC59" + "\n" +
            "jcaUj14QbKUuqT+dobNQUEk8eODWR850kB7kATBTYhMqDyWWALIstbXbP6HTKG/mkbMJNvNZjLvO" + "\n" +
            "2i1A1Nn/v0bq4sJ7ubwy76RcaIEKoyp/+YZ8SrFiydgHQBbYp8LRgkGZVoNFAuIcuRBWnk+lomwy" + "\n" +
            "AkbrbHM6eL9lWDLQ9NtiO3c0EB3Cn7FAuf3xrcRJ3SWZ/vqAkHf0j0M9/OGc9RcY6/wmK+z5NFAn" + "\n" +
            "PRUZrTtGWsC0f7PQzHJG+UomqJ8RNL2VxFM443f1sHobxithPUn3FKIr+YbR76/XswcS4SWEWYle" + "\n" +
            "sVVKm61QYUtIjOcEvMLYlnZD5gGw3oHr7am+AvV7m5fiUSpfIwERyJQRwBStzqDXt6P+K+DSri1m" + "\n" +
            "aYQjcUKmEUpi8MX30AT9eq+mP5Hc+YqRPYiHZtTNsn7/JxZgcnzLUonc1kcUei9qF42IKbARZ6ta" + "\n" +
            "cXCf25MIZ5UeHl9KjSp7KJxAdtOxrE5k7i+ME2AJ4ctsYW/hj3XL/3lsRTzGkc0Gq5e9KMVBu7KN" + "\n" +
            "4Vki/xEQGeY0zIgOi6frRvpYkN8C7nrIn3jxMWseodZTXLA9F+AL7SHkSNGngrB8CYlVfRXCHHB0" + "\n" +
            "/8dQ6nqtydVGoHemgK5jPezeRIudhgd9w7fbQ63tKXeJVFnOlk5nEfgakdE2vBESdwwWBMUi2P92" + "\n" +
            "P81cxkMOBZKxjd50md7cNuCUIWn1CzvNHcjpYnPQRXJRCTkhXsxQ66cQKxKwap1gP5bhGRdbDC21" + "\n" +
            "nJn1NGJo9vHo8HZfN6DoKgHl3cU74Aa3lpoaI8hpYzniRYMKFtkjiIwMh05hJ0si1HG24l2GZ2Y5" + "\n" +
            "OAhYSr4Ml0mw6nqAVrwQxYdd3Ej9V2A/5TLtTtjFDDDggyhd0ktcT1GX2PsS2lElkulAv+X7Gzha" + "\n" +
            "BXyrJ+n+jkMM2gB77GhNOvVtc/5XOevclNCJ31QuiJTcolF7xXAenL55+bAedW+KsXcsGQBYfpc+" + "\n" +
            "d3zmOenMqwzJ5AdJxaHE4wbz5APPCTijeh+QRQ0DFzk/RuoTSTRB3O7S9JEQ6AiByaTindcrhVX5" + "\n" +
            "5D5UdI5yog1vYa9AXWoFzlzAb5HkfJ0O+jBidrOsC7rW+sYUvAVxMs5e9tM6sjUi4p4M1rGwopFV" + "\n" +
            "CStA63PHmArJggwJVmK0onpLi1ySvXDD+kICW+DdpV1AhK/3ruzt2aiuenc1/R+4jF0qp1hyvwZz" + "\n" +
            "mc3iRowVU+mPscookdJW5yM7yB1jVs/5j1vI5tsKzY/G3IiuJs0jO3fPgFqGlvz9oHLgWxyVN+hq" + "\n" +
            "M43oFfUqnFSTTjqJBFrWd3x5Hneet7SXqCVi3EcI95V0kIcT4xsRwUWlBXiSaNe1ai4WhieOYmEW" + "\n" +
            "oQ0tpPP1tUdZcQ6rDqzuGPKG+qk83KsK7Lu//j369IrkvhOp7o5XvQF8mIJmta4owoUamNbOPtyj" + "\n" +
            "LkJH44OKbFKb1y3oE7eHjcT3JSqMPXtZ/xtcU7u5pAnZEy1nfY2qyVR/+7fd7fy+HBnFptQ8QQdU" + "\n" +
            "GFgMSiP/FfBfzxsWws3pWtAl/b+DeIGLXyi4e7hhDG7iQtrhjTEhOier0roXbVUqVpV03tRjqiLD" + "\n" +
            "OujgSHb70wWWonc2o7PZY+LRYvdeoMD5+RWHmG5OHzf4lfWoeJc02NcNRaQh2yodwPQpAU9x0v9K" + "\n" +
            "6Hng71DbFni4UKDT2fEnrqkAz2l6lsWJgOCAZJSD5XJbbsGJ0xruNrB0Ce3xKvXYftVWoU3gQYOM" + "\n" +
            "A+zBJhHSt+IijkGo4P3L9XOtujz1GX19xOfNvWxhri/cdsuW1MuHZoxqrYQHlIcQRb/PaAJxa9lK" + "\n" +
            "oZUNHhgRRagFqv3/PomwpS6zcqDG22tpxUJ47M9z4K9K2osOazLGc3/0b090eplHbMMS0nNkncXn" + "\n" +
            "vBbZP3N3uqndnq+RQEfDjDKWfy/SlYJHW+T5Wu/ekG2rTyTFZF7EyAjk6Q5ZSeAwlvc7FVXc1Zgt" + "\n" +
            "gFx+LyMP/jt9Hg8Mx2KZRp/4e86/kg2n80sRgyRiTTQR+TkvFKrvEYAYV5fhg8jI/6DizIE4QN1w" + "\n" +
            "asKBx4TScsMaOp3jCi6Y7RGeOwQopZsLq28d51bPmr4e" + "\n";

    /**
     * Matches SAMPLE and WR in layout: 32 lines, 2432 characters including the newlines. Unlike
     * WR_DARK, no line here goes through a method call. The field therefore stays a compile-time
     * constant, usable as a case label or annotation value, and is embedded in classes that
     * reference it. The last line is 44 characters and, like every other line, ends with "\n".
     */
    public static final String SAMPLE_DARK = "AAAAALmrDKOYG2jwn9Cqf9ZWSdLEP6LjkQ+dGXpgRGn25/3476hINcvArdOAOzJz+QkoXSbhSWFT" + "\n" +
            "HXvnFIxuhIoTlIAHiZsLa9KT9dHiS+YL4JEcIPlogCn0KGrbQWW8kYmREe0HsaqlL3S9n6isH+ow" + "\n" +
            "gGdoWninyv8kA6t0ScjINIuTzAG35xPIIrwiJ9dnh68Ljy8ihU664EFzr+Lzh9A0AvLWW2OD5TzV" + "\n" +
            "DIyzaBemmkn81G1UYVheqsi4S1RpRiNH/qCHhQGrWZS/M14zDJ6S23AXpKBs/KPxy2mTLSQKp0/W" + "\n" +
            "qo3ivX01p+oxGtmxrvTpg2Cl4u7/nHm4C2VwKSXCXsL/8vxiyNdMz0VR85EprQGmJTSTKG4PJbC4" + "\n" +
            "Zq3Wb7HFU4dYrDQSUOm0w+mxKiUdor0KdC81PJ4Wm4yIS1x3UtFvSQkw/RYR3fYuqYvrX8N+8Td0" + "\n" +
            "3LgwHCgl1y4455R6haeyZlbVA4P2cEtqC/RzvzZeUHovw0FWxD3Bhflo0sg9OOcVrI68ug6GpqhF" + "\n" +
            "DW5tGQ4L+mVI2OH5EntTb/rlvG0R2EBLm007K3mJFLd+6HnYKB+RtmHmCKqL6bDJsMYR1rt2aM7P" + "\n" +
            "JKCXI4eXztyZDUv2UtfLtl9rDkREC4rORoq4EeIR50SGgiqBugwy4N4e89zqWMTYYMHzHilusvGO" + "\n" +
            "lH5btacKaRt2OHUhkt8z2lAWrtBBbhErHWdx2e+A6Mnsfmvoipf7NwMkFME2u6S/PcGPX0F1y8MJ" + "\n" +
            "SCjDPqtyxnRjZa4Fe0RmCbQzYh+3EvzPChii6y8bpnDsohKdNKP/dk3MxDWtGeRC+ry0d0aRXg6K" + "\n" +
            "N6ITnWk/O9vY8F8jnb6V+MmLpfBfJqMstFanZlVT31NmQYuaMl2/AfSxfRxHaPqmtU7sg+6V4Xme" + "\n" +
            "GltGDKJoV41Gk3QQvWnhs2VqaPxLGkuwcACOTcCHgRL7dURKElMha/zOzHjFi6tyjU/CcW6XBqP8" + "\n" +
            "jKyT2QR4hz3jhxVtgcCi+S41gxpt0ssHjFROqueKv430cIFRhpoY/boeJg4lmpzB+HYwMILjYzoP" + "\n" +
            "hlu64ERz6mXvV2/4g4dI/VTFRccvjo0KN5mIJkVCh1Swr78dzSzK7VPsMMasbxZzDWJUMrGsuhht" + "\n" +
            "dpLXen5UttIOhRihbThXDjPvfVTQSUzNjjI+nywA9yCUPqqdl4Enr3pX/xliQUz4TSIlBmB0S6A5" + "\n" +
            "WfmJkdRf2lw4hhFQxlK0VCFfMg9FS3iIn1U/FwhjxzJbhNVVecSnh9QGonPCNLtWB7HfyWq+WX05" + "\n" +
            "dqBDLsBoUBAvGG8Z9JAyVBvbxu+SCEWCn//ZS+oDp76Kt8GVkBtMP2UzMhe2KtjWphCXbxTOlU/K" + "\n" +
            "TKOtXX+3T4b45yRoswzv11Z5t7wnjy51PJ5dqg2pRrhWEuC0IRrwfzMq8/33A1tbujDK8nIKXiUT" + "\n" +
            "GAAW+a3AFymNh88gc6OUsGyxD/WnymcOUeXOl+8e/YrrPZGaoRLtdtBZrr0jXswYHEy4wFNk4dTW" + "\n" +
            "JP+u+V2J+dALmudquO2jSILAxb2ZTJZctAAtWrudtYBzgnZ0PQ3Hr34a9JChjCX7d40SNDTMo4TR" + "\n" +
            "muUQ18UWwTBj2N8Kg1P7dBXg4CXgKd/S6NDXTwFemtbnXhO4UBv2FAwEHDrjvNVvisELdWH9uwjY" + "\n" +
            "Ti6s6+chf/fONKmITscgX7ofdOxMxYkDB3+LNRTgkM8ARYCUQg426fvfmmWEVWY2KaxA8C7I4hKq" + "\n" +
            "LHpytB2Gtu7xowz4xkxAWYvrHb1Xn4c7Ab32Tj9nBwKl3Z1uKFMVihdUVQ8V9bcU4uIuv2+06JPo" + "\n" +
            "UDqJlIrTJ6htpVPsoC5XVtutt+vTXClSRpdX37++sAlZy2P2KcaQW3mzqKUU2RxTc957rjC8IXPI" + "\n" +
            "vCXJu/MbxADG6h8kbiHhKqabyfPOH0VnkrIRw5i/ffdfZ8/831a8DMLQr4fXcKty3do/PtmOvLlS" + "\n" +
            "alwctIgoOAKGdClw6rmTrS8XyZLIOHKucx0OoYi3RBKjOxXM/Dh31gEzeIgXLiHxn0ZM2kHWOxEO" + "\n" +
            "aYchfv+55qjSGy5Zgs3DWbdkER2t+rZjo1dx0BIeh/JkEQr1HfbzXJApanP9BnqQf1qZtqMZVGtX" + "\n" +
            "q+AKVpxODUAMBtJRxMeSbLtFFUSwRYBJenVYI7s3Ut6XpVESYc3W39RPT2mDrj6NmfZMe+yh5YJJ" + "\n" +
            "0NgG0RS1Xi8fkM1LGupRl26cwHjPXOclFWlslLbUthF5Doe8k/wZtm9b7ZKHFnnNeIO/hNG+JIg6" + "\n" +
            "75PyX80jnud97LN7X57T5eooC56j7a4Zqnxd4i0Q6DQMySfr1wYd8M9mRWGHiIn1BE6rAVcRK1ay" + "\n" +
            "oVECkUi2fnHtL1kbGcjjUlcOJMGArb9PaCVRnaNDUT5j" + "\n";

    /**
     * Pairs with WR_GRADIENT in size: 25 lines, 24 of 76 characters and a final one of 64. That
     * gives length() = 24 * 77 + 64 + 1 = 1913, and 1888 once the newlines are removed. Both
     * _GRADIENT values share a leading prefix that differs from the other four values, so code
     * comparing prefixes across variants will see them as distinct. Built solely from literals, it
     * is a constant variable.
     */
    public static final String SAMPLE_GRADIENT = "bgAAACu2B7pTXlg7Xxhp480Cnxdr6VsiLG1VSd37WifSC2opqg5iiZHC7S8R+TjEfTCaM8tb3lIb" + "\n" +
            "gWFD9Ws38tE87FdO+EAqNnSIF62PUdoldNzj2N7UbSOedH5ioNbPcXIaTzdK9j58lV9Iu1bH/Yz5" + "\n" +
            "1PE4lVABCn8p8TUiyDfthb3IxHIobw3tZrq/oQUsC3XNS8n5ivdWGZXesroO3vNmM7qNxvZOB69L" + "\n" +
            "ksUFANKeR/PRLH4ETpKMPKv/oiULTH3Lw8jLt1WWRLHxbowCE8l/D+FIp+ND3O3et3d4kacgb+Rw" + "\n" +
            "FZJOxXcKpqxhfRKHAdJT6um23/KxckzPg4nVoJKYGX8biY9gGR/v+wHvUi+3p1bGCDdlacZPp7FK" + "\n" +
            "Um/0Pt9waL2slqLY3DIEhuqyzfs4hK17KZyCb+kHIrEDtd75/9tECjBl5H0OJF18t1fUgwlJHuUX" + "\n" +
            "95lbEqXz2QHDiO2EKY/LEhGEhM/VDYbp85iPPnjBwx24PHZMCitwJBMATRE+xMXY/Q4LO3q2S0et" + "\n" +
            "k9e9foJ1Hhy8BDltcF8V6gdPD1CnwF+aduVBQc0f0G8sxfAWw54wn4bu2HoL5xctnx4Z+4/kzy8j" + "\n" +
            "pKQD/H1D4WnP5wLiYyj384QjAtHx/3ZKGXj/ah1XrvKNM74FC9mQo2Wa3AcxcsSuYWFNUlMwwQFL" + "\n" +
            "F7s8Yef1bWlz32dt3ZwNIu3aw/sKJW/rstOdet6Y4Hp6yZw85kUDAF2u28Jc5Ng9ItjlCfFCfwUU" + "\n" +
            "ceftADa3ikl5Zxj7jZsEprEe55iEYCagKb4dOE6r8OrdqPzoazv/TxDwAeMv8EVBxTxRm1MtDCdn" + "\n" +
            "UlEY5DK+CyXqZA79VF3xQJp7z5Kyl7ABDFNiQ/ikv5u9qYvAIYHimpD82cwme1DnDVIRoH+bifMj" + "\n" +
            "ONp6A0gpP+4QwdQXoMA6Dc27kjaTCC6xj5fR0Wus3GPH7KMX36hsPZAvBf5mCWN/fWCUxMLu3KU/" + "\n" +
            "eNhMzVf2JZ7+dfNHfeOubIpMDKPu2DAvBbKASR9MY+FA+qz3VAyijbUZM+/R4lVNeBB6X6CbqUJa" + "\n" +
            "2m5OOr9SutHJLOpP5sJGENUNJpkt/CYBefOGx+rKPggPCjx7vN2H+kg5WEBLUlxL1tn8rHjXT4Da" + "\n" +
            "+v84zn2Jdri0yjoy8lySnbgHKG36fJIVREzgAAHDLwRpBs4LP57WNkPISTnvAYJfVij4JSobzU6y" + "\n" +
            "lwj5uQQogC8s5+dlNpxmowDFvbxjObGCUiE2nb2MlonT+BnmU+aHbTICerP9Beku2fO1qNvaftI2" + "\n" +
            "VsfI+yEN8OKP5f5d9Y/mbfzym1EZjrS7miI26wcsErM5BZJTezJvUodd5Ivlt2U3129d+CI3hLBe" + "\n" +
            "MHmrbRe8nUShhrD8LXIggqQDqmMJll5Dw8zb33fHq6q8Mp5kxYHvwo8cZ8ioBRXUIomOCV7pTz1D" + "\n" +
            "Ml9gQMtBvXfpZo+XXMrcbwzyhNJpvpw6gLqZkVqfOdj8vXN3jFZOCAN82d5Mmq7c/8GrC9lq62mW" + "\n" +
            "msilgBFCuAu6rETrQRJRTafPtRsvcS6UqlUe4RyzDSswX7Hv2+ZMlx8acxJjBP/Fi6QSZXC3vQcY" + "\n" +
            "BZYMHKmZvvA5VvmV0Y02Sj7lupR6pc+2WFxkOn9BSk/zCv5BvnJwbAljzCAwXyl0mKMd04gLedP+" + "\n" +
            "AM83+gw9OWwhpqaEduWumEnaVd0ThUXuLlBNlbrYJ2NVSu9RR/w/eU1l2MQZvJmABCospIw4rt16" + "\n" +
            "OwhdIQzu3Rguq+Ws9cUmS4LzphM/E7tlS1V6aj72AeDbKFwxhemzg91/ZT5dKnMNpZR3/pbSGsZm" + "\n" +
            "HkL0cARkAwzA1oPUr/TybthhbwzGy9Bk/A4vK8OBgkuZGS2qwMWUQmTy1QNHo1Ud" + "\n";
}
