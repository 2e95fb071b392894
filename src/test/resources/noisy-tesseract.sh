# The tesseract command after many warnings on standard error, as a noisy scan gives
i=0
while [ $i -lt 5000 ]; do
	echo "Warning: noisy scan, line $i" >&2
	i=$((i + 1))
done
exec tesseract "$@"
