/*
 * Lists the icon names as a closed enum, so a when over them can be checked for every case. The
 * enum holds only names and no shape data. Adding or reordering entries changes their ordinal
 * values, which matters to any code that stores or compares ordinals.
 */
package com.cyrovio.schedule.compose.uikit

enum class DsIcon {
    Activity, ArrowLeft, ArrowRight, AtSign, Bell, BellRing, Book, BookMarked,
    BookOpen, Building2, Calendar, CalendarDays, CalendarPlus, ChartBar, Check,
    ChevronDown, ChevronRight, ChevronUp, CircleAlert, CircleCheck, ClipboardCheck,
    ClipboardList, Clock, CodeXml, DoorOpen, Download, Eye, EyeOff, FileClock,
    FileText, FlaskConical, Gift, GraduationCap, Heart, History, Hourglass, Image,
    ImagePlus, Inbox, Info, KeyRound, LayoutList, Link, List, Loader, Lock, LogOut,
    Mail, MapPin, Menu, MessageSquare, MessagesSquare, Moon, NotebookPen, Palette,
    Pencil, Play, Plus, RefreshCw, RotateCcw, School, Search, Settings, Share2,
    Sparkles, Star, Sun, Terminal, TriangleAlert, Trophy, Upload, User, UserCircle,
    UserPlus, UserRound, Users, Wallet, X, Zap
}
