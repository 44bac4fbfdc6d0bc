/*
 * Stand-in for the missing native library libexiv2-jni (declared in
 * com.evsario.photo.exiv2.fstopJNI), which is not in the repository. The EXIF/IPTC/XMP work is
 * handed on to Debian's libexiv2 (0.27). All int results are 0 on success, 1 on failure.
 * rotateImage turns the image through its EXIF Orientation tag (the pixels stay as stored).
 */
#include <jni.h>
#include <exiv2/exiv2.hpp>
#include <fstream>
#include <string>
#include <vector>

namespace {

std::string toString(JNIEnv *env, jstring s)
{
	if (s == NULL) return std::string();
	const char *c = env->GetStringUTFChars(s, NULL);
	std::string r(c ? c : "");
	if (c) env->ReleaseStringUTFChars(s, c);
	return r;
}

bool copyFile(const std::string &src, const std::string &dest)
{
	if (src == dest) return true;
	std::ifstream in(src.c_str(), std::ios::binary);
	if (!in) return false;
	std::ofstream out(dest.c_str(), std::ios::binary | std::ios::trunc);
	if (!out) return false;
	out << in.rdbuf();
	return (bool) out;
}

std::string firstValue(Exiv2::Image &image, const char *const keys[])
{
	for (int i = 0; keys[i] != NULL; i++) {
		std::string key(keys[i]);
		if (key.compare(0, 4, "Exif") == 0) {
			Exiv2::ExifData::iterator it = image.exifData().findKey(Exiv2::ExifKey(key));
			if (it != image.exifData().end() && it->count() > 0) return it->toString();
		} else if (key.compare(0, 4, "Iptc") == 0) {
			Exiv2::IptcData::iterator it = image.iptcData().findKey(Exiv2::IptcKey(key));
			if (it != image.iptcData().end() && it->count() > 0) return it->toString();
		} else {
			Exiv2::XmpData::iterator it = image.xmpData().findKey(Exiv2::XmpKey(key));
			if (it != image.xmpData().end() && it->count() > 0) {
				std::string v = it->toString(0);
				// lang-alt values read as 'lang="x-default" text'
				if (v.compare(0, 6, "lang=\"") == 0) {
					size_t sp = v.find("\" ");
					if (sp != std::string::npos) v = v.substr(sp + 2);
				}
				return v;
			}
		}
	}
	return std::string();
}

int readOrientation(Exiv2::Image &image)
{
	Exiv2::ExifData::iterator it = image.exifData().findKey(Exiv2::ExifKey("Exif.Image.Orientation"));
	if (it == image.exifData().end() || it->count() == 0) return 0;
	return (int) it->toLong();
}

void eraseXmp(Exiv2::XmpData &xmp, const char *key)
{
	Exiv2::XmpData::iterator it;
	while ((it = xmp.findKey(Exiv2::XmpKey(key))) != xmp.end()) xmp.erase(it);
}

void eraseIptc(Exiv2::IptcData &iptc, const char *key)
{
	Exiv2::IptcData::iterator it;
	while ((it = iptc.findKey(Exiv2::IptcKey(key))) != iptc.end()) iptc.erase(it);
}

void setText(Exiv2::Image &image, const char *exifKey, const char *xmpKey, bool langAlt, const std::string &value)
{
	if (exifKey != NULL) image.exifData()[exifKey] = value;
	eraseXmp(image.xmpData(), xmpKey);
	if (langAlt) {
		Exiv2::Value::AutoPtr v = Exiv2::Value::create(Exiv2::langAlt);
		v->read("lang=x-default " + value);
		image.xmpData().add(Exiv2::XmpKey(xmpKey), v.get());
	} else {
		image.xmpData()[xmpKey] = value;
	}
}

/* "yyyy-MM-dd HH:mm:ss" (what the Java side formats) becomes EXIF's "yyyy:MM:dd HH:mm:ss". */
std::string exifDate(const std::string &s)
{
	std::string r(s);
	for (size_t i = 0; i < r.size() && i < 10; i++)
		if (r[i] == '-') r[i] = ':';
	return r;
}

/*
 * Writes the fields of a JniMetadataToSave into the image. With all set (saveMetadata) rating and
 * keywords replace what the image holds; otherwise (copying) only given values are written.
 */
bool applyMetadata(JNIEnv *env, jobject meta, Exiv2::Image &image, bool all)
{
	if (meta == NULL) return true;
	jclass cls = env->GetObjectClass(meta);
	jfieldID fRating = env->GetFieldID(cls, "rating", "I");
	jfieldID fTitle = env->GetFieldID(cls, "title", "Ljava/lang/String;");
	jfieldID fDescription = env->GetFieldID(cls, "description", "Ljava/lang/String;");
	jfieldID fKeywords = env->GetFieldID(cls, "keywords", "Ljava/util/ArrayList;");
	jfieldID fSaveDate = env->GetFieldID(cls, "saveImageDateTime", "Z");
	jfieldID fDate = env->GetFieldID(cls, "imageDateTime", "Ljava/lang/String;");
	if (!fRating || !fTitle || !fDescription || !fKeywords || !fSaveDate || !fDate) return false;

	if (all) {
		int rating = env->GetIntField(meta, fRating);
		image.exifData()["Exif.Image.Rating"] = uint16_t(rating);
		image.xmpData()["Xmp.xmp.Rating"] = rating;
	}

	jstring title = (jstring) env->GetObjectField(meta, fTitle);
	if (title != NULL) setText(image, NULL, "Xmp.dc.title", true, toString(env, title));
	jstring description = (jstring) env->GetObjectField(meta, fDescription);
	if (description != NULL) setText(image, "Exif.Image.ImageDescription", "Xmp.dc.description", true, toString(env, description));

	jobject keywords = env->GetObjectField(meta, fKeywords);
	if (keywords != NULL) {
		jclass listClass = env->GetObjectClass(keywords);
		jmethodID size = env->GetMethodID(listClass, "size", "()I");
		jmethodID get = env->GetMethodID(listClass, "get", "(I)Ljava/lang/Object;");
		int n = env->CallIntMethod(keywords, size);
		if (all || n > 0) {
			eraseXmp(image.xmpData(), "Xmp.dc.subject");
			eraseIptc(image.iptcData(), "Iptc.Application2.Keywords");
			Exiv2::Value::AutoPtr bag = Exiv2::Value::create(Exiv2::xmpBag);
			for (int i = 0; i < n; i++) {
				jstring k = (jstring) env->CallObjectMethod(keywords, get, i);
				std::string kw = toString(env, k);
				if (k) env->DeleteLocalRef(k);
				bag->read(kw);
				Exiv2::StringValue iv(kw);
				image.iptcData().add(Exiv2::IptcKey("Iptc.Application2.Keywords"), &iv);
			}
			if (n > 0) image.xmpData().add(Exiv2::XmpKey("Xmp.dc.subject"), bag.get());
		}
	}

	if (env->GetBooleanField(meta, fSaveDate)) {
		jstring date = (jstring) env->GetObjectField(meta, fDate);
		if (date != NULL) image.exifData()["Exif.Image.DateTime"] = exifDate(toString(env, date));
	}
	return !env->ExceptionCheck();
}

jobject readMetadata(JNIEnv *env, jstring jpath)
{
	jclass cls = env->FindClass("com/evsario/photo/exiv2/JniMetadata");
	if (cls == NULL) return NULL;
	try {
		Exiv2::Image::AutoPtr image = Exiv2::ImageFactory::open(toString(env, jpath));
		image->readMetadata();

		jobject result = env->AllocObject(cls);
		if (result == NULL) return NULL;

		static const char *const ratingKeys[] = {"Xmp.xmp.Rating", "Exif.Image.Rating", NULL};
		static const char *const titleKeys[] = {"Xmp.dc.title", "Iptc.Application2.ObjectName", NULL};
		static const char *const descriptionKeys[] = {"Xmp.dc.description", "Exif.Image.ImageDescription", "Iptc.Application2.Caption", NULL};
		static const char *const dateKeys[] = {"Exif.Photo.DateTimeOriginal", "Exif.Image.DateTime", NULL};

		std::string rating = firstValue(*image, ratingKeys);
		env->SetIntField(result, env->GetFieldID(cls, "rating", "I"), rating.empty() ? 0 : atoi(rating.c_str()));
		env->SetIntField(result, env->GetFieldID(cls, "orientation", "I"), readOrientation(*image));

		struct { const char *field; const char *const *keys; } texts[] = {
			{"title", titleKeys}, {"description", descriptionKeys}, {"imageDateTime", dateKeys}
		};
		for (size_t i = 0; i < sizeof(texts) / sizeof(texts[0]); i++) {
			std::string v = firstValue(*image, texts[i].keys);
			if (v.empty()) continue;
			jstring s = env->NewStringUTF(v.c_str());
			env->SetObjectField(result, env->GetFieldID(cls, texts[i].field, "Ljava/lang/String;"), s);
			env->DeleteLocalRef(s);
		}

		std::vector<std::string> keywords;
		Exiv2::XmpData::iterator xit = image->xmpData().findKey(Exiv2::XmpKey("Xmp.dc.subject"));
		if (xit != image->xmpData().end()) {
			for (long i = 0; i < xit->count(); i++) keywords.push_back(xit->toString(i));
		} else {
			for (Exiv2::IptcData::iterator it = image->iptcData().begin(); it != image->iptcData().end(); ++it)
				if (it->key() == "Iptc.Application2.Keywords") keywords.push_back(it->toString());
		}
		jobjectArray arr = env->NewObjectArray((jsize) keywords.size(), env->FindClass("java/lang/String"), NULL);
		for (size_t i = 0; i < keywords.size(); i++) {
			jstring s = env->NewStringUTF(keywords[i].c_str());
			env->SetObjectArrayElement(arr, (jsize) i, s);
			env->DeleteLocalRef(s);
		}
		env->SetObjectField(result, env->GetFieldID(cls, "keywords", "[Ljava/lang/String;"), arr);
		return result;
	} catch (std::exception &) {
		return NULL;
	}
}

} // namespace

extern "C" {

/* Used by the functions-jni stand-in: the EXIF orientation (1-8), 0 when there is none. */
int exiv2_stub_orientation(const char *path)
{
	try {
		Exiv2::Image::AutoPtr image = Exiv2::ImageFactory::open(path);
		image->readMetadata();
		return readOrientation(*image);
	} catch (std::exception &) {
		return 0;
	}
}

JNIEXPORT jobject JNICALL Java_com_evsario_photo_exiv2_fstopJNI_getMetadata(JNIEnv *env, jclass, jstring jpegFilename)
{
	return readMetadata(env, jpegFilename);
}

JNIEXPORT jobject JNICALL Java_com_evsario_photo_exiv2_fstopJNI_testFunction(JNIEnv *env, jclass, jstring m)
{
	return readMetadata(env, m);
}

/*
 * Writes the metadata into destFilePath (a copy of srcFilePath when they differ). With
 * copyTagsFromJpegFilePathIfEmpty, the EXIF, IPTC and XMP blocks the image lacks are first taken
 * from copyTagsFromJpegFilePath. A destFilePath ending in ".xmp" gets an XMP sidecar instead (as
 * ImageDatabase.writeXmpSidecar asks): the XMP alone, begun from the text in
 * copyTagsFromJpegFilePath (the sidecar's current contents, empty for a new one).
 */
JNIEXPORT jint JNICALL Java_com_evsario_photo_exiv2_fstopJNI_saveMetadata(JNIEnv *env, jclass, jstring srcFilePath, jstring destFilePath,
		jobject metadata, jboolean copyTagsFromJpegFilePathIfEmpty, jstring copyTagsFromJpegFilePath)
{
	try {
		std::string src = toString(env, srcFilePath);
		std::string dest = destFilePath != NULL ? toString(env, destFilePath) : src;
		std::string other = toString(env, copyTagsFromJpegFilePath);
		if (dest.size() > 4 && dest.compare(dest.size() - 4, 4, ".xmp") == 0) {
			Exiv2::Image::AutoPtr sidecar = Exiv2::ImageFactory::create(Exiv2::ImageType::xmp, dest);
			if (copyTagsFromJpegFilePathIfEmpty && !other.empty() && Exiv2::XmpParser::decode(sidecar->xmpData(), other) != 0) return 1;
			if (!applyMetadata(env, metadata, *sidecar, true)) return 1;
			sidecar->writeMetadata();
			return 0;
		}
		if (!copyFile(src, dest)) return 1;
		Exiv2::Image::AutoPtr image = Exiv2::ImageFactory::open(dest);
		image->readMetadata();
		if (copyTagsFromJpegFilePathIfEmpty && !other.empty()) {
			Exiv2::Image::AutoPtr from = Exiv2::ImageFactory::open(other);
			from->readMetadata();
			if (image->exifData().empty()) image->setExifData(from->exifData());
			if (image->iptcData().empty()) image->setIptcData(from->iptcData());
			if (image->xmpData().empty()) image->setXmpData(from->xmpData());
		}
		if (!applyMetadata(env, metadata, *image, true)) return 1;
		image->writeMetadata();
		return 0;
	} catch (std::exception &) {
		return 1;
	}
}

/* Turns the image by degrees (a multiple of 90, clockwise) through its Orientation tag. */
JNIEXPORT jint JNICALL Java_com_evsario_photo_exiv2_fstopJNI_rotateImage(JNIEnv *env, jclass, jstring srcFilePath, jstring destFilePath, jint degrees)
{
	// the orientation after one turn of 90 degrees clockwise, by current orientation
	static const int turn[9] = {6, 6, 7, 8, 5, 2, 3, 4, 1};
	try {
		std::string src = toString(env, srcFilePath);
		std::string dest = destFilePath != NULL ? toString(env, destFilePath) : src;
		if (!copyFile(src, dest)) return 1;
		Exiv2::Image::AutoPtr image = Exiv2::ImageFactory::open(dest);
		image->readMetadata();
		int orientation = readOrientation(*image);
		if (orientation < 1 || orientation > 8) orientation = 1;
		int steps = ((degrees / 90) % 4 + 4) % 4;
		for (int i = 0; i < steps; i++) orientation = turn[orientation];
		image->exifData()["Exif.Image.Orientation"] = uint16_t(orientation);
		image->writeMetadata();
		return 0;
	} catch (std::exception &) {
		return 1;
	}
}

/* Copies EXIF, IPTC and XMP from src onto dest, then writes the given values over them. */
JNIEXPORT jint JNICALL Java_com_evsario_photo_exiv2_fstopJNI_copyMetadataFromOneImageToAnother(JNIEnv *env, jclass, jstring src, jstring dest, jobject meta)
{
	try {
		Exiv2::Image::AutoPtr from = Exiv2::ImageFactory::open(toString(env, src));
		from->readMetadata();
		Exiv2::Image::AutoPtr to = Exiv2::ImageFactory::open(toString(env, dest));
		to->readMetadata();
		to->setExifData(from->exifData());
		to->setIptcData(from->iptcData());
		to->setXmpData(from->xmpData());
		if (!applyMetadata(env, meta, *to, false)) return 1;
		to->writeMetadata();
		return 0;
	} catch (std::exception &) {
		return 1;
	}
}

} // extern "C"
